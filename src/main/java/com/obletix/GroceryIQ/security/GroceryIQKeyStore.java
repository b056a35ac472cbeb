/*
 * Keeps the user's id, email address, password and zipcode as encrypted bytes in one process-wide
 * instance, and loads and saves that instance as an encrypted object file in the app's private
 * storage. The first getInstance call derives a password-based key from device data and two seed
 * strings, builds a shared encryption and decryption cipher, and then either reads the stored
 * instance or creates an empty one. Setters encrypt with the shared encryption cipher and getters
 * decrypt with the shared decryption cipher, so each field holds ciphertext. saveKeyStore streams
 * the current instance back through the encryption cipher, and logout clears the fields and can
 * save with the login flag set to false.
 */
package com.obletix.GroceryIQ.security;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 *	Stores the user's login data encrypted in a private application file.
 */
public final class GroceryIQKeyStore implements Externalizable
{
	private static final String TAG = "giq_keystore";

	/**
	 * Private app file that loadKeyStore reads and saveKeyStore overwrites.
	 */
	private static final String KEYSTORE_FILENAME = "userdata.dat";

    /**
     * Set once by getInstance(Application) and used by saveKeyStore, which must not run before it
     * is set.
     */
    private static GroceryIQKeyStore sInstance = null;
    private static Application       sApplication = null;
    /**
     * Opens the guarded public constructor for the short spans around object creation in
     * getInstance and loadKeyStore.
     */
    private static boolean           sValidInitialization = false;
    /**
     * Built together in buildCiphers from the same key and parameters, so one reverses the other;
     * both end up null when any build step fails after the key is made.
     */
    private static Cipher            sECipher = null;
    private static Cipher            sDCipher = null;

    /**
     * Holds ciphertext from sECipher, not the plain values; the getters return the decrypted
     * bytes.
     */
    private byte[] mUserId = null;
    private byte[] mEmailAddress = null;
    private byte[] mPassword = null;
    private byte[] mZipcode = null;
    
    /**
     * Persisted with the object and set only through saveKeyStore or logout(GroceryIQApp,
     * boolean).
     */
    private boolean mIsLoginDataValid = false;

	//this constructor can only be called while sValidInitialization is set (deserialization or getInstance).
    public GroceryIQKeyStore()
    {
    	// The no-argument constructor has to be public for Externalizable deserialization; outside
    	// the flagged spans, calling it throws.
    	if (false == sValidInitialization)
    	{
    		throw new RuntimeException("Constructor is only available to the Externalizable interface.");
    	}
    }

    /**
     * Must read in exactly the order writeExternal writes: email, password, user id, flag.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
    	mEmailAddress = (byte[])in.readObject();
    	mPassword = (byte[])in.readObject();
    	mUserId = (byte[])in.readObject();
    	mIsLoginDataValid = in.readBoolean();
    }

    /**
     * The zipcode is not part of the stream, so after a reload it is null until setZipcode runs
     * again.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
    	out.writeObject(mEmailAddress);
    	out.writeObject(mPassword);
    	out.writeObject(mUserId);
    	out.writeBoolean(mIsLoginDataValid);
    }

    /**
     * The app argument matters only on the first call; after that it is ignored and may be null. A
     * first call with null throws.
     */
    public static GroceryIQKeyStore getInstance(Application app)
    {
        if (null == sInstance)
        {
        	if (null == sApplication)
        	{
        		if (null != app)
        		{
        			sApplication = app;
        		}
        		else
        		{
        			throw new RuntimeException("Initial getInstance() call must specify an application parameter.");
        		}
        	}

        	// Either the loaded instance or a new empty one becomes the singleton.
        	sInstance = getInstance();
        }

        return sInstance;
    }

    /**
     * The two seed strings feed buildCiphers; changing either gives a different key and salt, so
     * an existing file no longer decrypts and a new empty store is used.
     */
    private static synchronized GroceryIQKeyStore getInstance()
    {
    	String shortSeed = "SHORT_SEED_PLACEHOLDER";
    	String longSeed = "LONG_SEED_PLACEHOLDER";

    	buildCiphers(shortSeed, longSeed);
    	// Any build failure leaves at least one cipher null, which turns into this
    	// RuntimeException.
    	if ((null != sECipher) && (null != sDCipher))
    	{
    		// Returns null when the file is missing or cannot be read or decrypted; the code then
    		// falls through to an empty store.
    		GroceryIQKeyStore storeObj = loadKeyStore();
    		if (storeObj != null) {
    			return storeObj;
    		}
    		// The flag is raised only for the constructor call, so direct construction elsewhere
    		// still throws.
    		sValidInitialization = true;
            GroceryIQKeyStore newStore = new GroceryIQKeyStore();
            sValidInitialization = false;
            return newStore;
    	}
    	else
    	{
    		//error with ciphers
    		throw new RuntimeException("Error with creating ciphers, please refer to logs");
    	}
    }

    /**
     * Derives a PBEWithMD5AndDES key and parameters, then creates and initializes both static
     * ciphers. Errors are logged and the method returns early.
     */
    private static void buildCiphers(String shortSeed, String longSeed)
    {
    	// first byte of the short seed is the iteration count, second the salt offset into the long seed
    	ByteBuffer byteBuf = ByteBuffer.wrap(shortSeed.getBytes(), 0, 2);
    	int iterationCount = (int)byteBuf.get();
    	// The two bytes are zeroed in the array that getBytes returned once they have been read,
    	// and that array is not used again.
    	byteBuf.put(0, (byte)0);

    	int specLen = (int)byteBuf.get();
    	byteBuf.put(1, (byte)0);
    	byteBuf.clear();

    	// The salt is the 8 characters of longSeed that start at this offset. For example, an
    	// offset byte of 100 with a 40-character longSeed gives 40 - 8 = 32, and a negative byte
    	// gives 0. A longSeed shorter than 8 characters makes substring throw.
    	int usedSaltOffset = specLen;
    	if (specLen < 0)
    	{
    		usedSaltOffset = 0;
    	}
    	else if ((usedSaltOffset + 8) > longSeed.length())
    	{
    		usedSaltOffset = longSeed.length() - 8;
    	}

    	String usedSalt = longSeed.substring(usedSaltOffset, usedSaltOffset+8);
    	byte[] mySalt = usedSalt.getBytes();

    	// The key password is user.name plus the telephony device id, so a file written on one
    	// device or account decrypts only where both values match.
    	PBEKeySpec keySpec = new PBEKeySpec(getCipherKey(), mySalt, iterationCount);
    	PBEParameterSpec pbeParamSpec = new PBEParameterSpec(mySalt, iterationCount);
    	Arrays.fill(mySalt, 0, mySalt.length, (byte)0);

    	SecretKey key = null;
    	try
		{
			// If this fails, the method returns before touching the ciphers, which then keep their
			// old values (null on a first run).
			key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
		}
		catch (InvalidKeySpecException e1)
		{
            Log.e(TAG, "Key specification is not valid.");
            return;
		}
		catch (NoSuchAlgorithmException e1)
		{
            Log.e(TAG, "Exception generating key for this algorithm");
            return;
		}

    	try
		{
			// Both ciphers use the key's algorithm, so the cipher transformation follows the key
			// factory's algorithm name.
			sECipher = Cipher.getInstance(key.getAlgorithm());
			sDCipher = Cipher.getInstance(key.getAlgorithm());
		}
		catch (NoSuchPaddingException e)
		{
            Log.e(TAG, "key algorithm specifies invalid padding");
            sECipher = null;
            sDCipher = null;
            return;
		}
		catch (NoSuchAlgorithmException e)
		{
            Log.e(TAG, "key algorithm invalid constructing cipher");
            sECipher = null;
            sDCipher = null;
            return;
		}

    	//initialize ciphers with specified algorithm
    	try
		{
			// Both ciphers get the same salt and iteration count. Without the parameter spec,
			// decryption would not line up with encryption.
			sECipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
			sDCipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);

		}
		catch (InvalidAlgorithmParameterException e)
		{
            Log.e(TAG, "algorithm invalid initializing cipher");
            sECipher = null;
            sDCipher = null;
		}
		catch (InvalidKeyException e)
		{
            Log.e(TAG, "key invalid initializing cipher");
            sECipher = null;
            sDCipher = null;
		}

    }

    /**
     * Layers file, decrypting stream and object stream, and keeps a flag per layer so that only
     * the layers that opened are closed. Returns the deserialized instance or null.
     */
    private static GroceryIQKeyStore loadKeyStore()
    {
    	FileInputStream inputStream = null;
    	CipherInputStream inputCipherStream = null;
    	ObjectInputStream inputObjectStream = null;
    	boolean isInputCipherStreamOpen = false;
    	boolean isInputObjectStreamOpen = false;
    	boolean isInputStreamOpen = false;
    	GroceryIQKeyStore objectForStreaming = null;

    	try
		{
			// A missing file is the normal first-run case. The flags stay false and the method
			// returns null.
			inputStream = sApplication.openFileInput(KEYSTORE_FILENAME);
			isInputStreamOpen = true;
		}
		catch (FileNotFoundException e)
		{
			//no file exists to load; the caller creates a new instance instead
			Log.e(TAG, "Error with retrieving keyfile, need to create new key store");
			isInputCipherStreamOpen = false;
			isInputObjectStreamOpen = false;
			isInputStreamOpen = false;
		}

    	if (isInputStreamOpen)
    	{
    		try
    		{
        		inputCipherStream = new CipherInputStream(inputStream, sDCipher);
        		isInputCipherStreamOpen = true;
        		// ObjectInputStream reads the stream header in its constructor, so a file that
        		// decrypts wrongly usually fails here as an IOException.
        		inputObjectStream = new ObjectInputStream(inputCipherStream);
        		isInputObjectStreamOpen = true;
    		}
    		catch (IOException e)
			{
				Log.e(TAG, "Error opening input stream from cipherstream, need to create new key store");
			}
    	}


    	if (isInputObjectStreamOpen)
    	{
    		// readObject calls the guarded public constructor, so the flag must be raised around
    		// it.
    		sValidInitialization = true;
    		try
    		{
    			objectForStreaming = (GroceryIQKeyStore)inputObjectStream.readObject();
    		}
    		catch (IOException e)
			{
				e.printStackTrace();
				Log.e(TAG, "Error reading keystore object from objectstream, need to create new key store");
				objectForStreaming = null;
			}
    		catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				Log.e(TAG, "Error locating class object from objectstream, need to create new key store");
				objectForStreaming = null;
			}
			finally
			{
				// Lowered in finally so that a failed read cannot leave construction open.
				sValidInitialization = false;

				// Closes from the outermost layer inward, object stream then cipher stream then
				// file.
				if (isInputObjectStreamOpen)
				{
					try
					{
						inputObjectStream.close();
						isInputObjectStreamOpen = false;
					}
					catch (IOException e)
					{
						Log.e(TAG, "Error closing inputObjectStream");
					}
				}

				if (isInputCipherStreamOpen)
				{
					try
					{
						inputCipherStream.close();
						isInputCipherStreamOpen = false;
					}
					catch (IOException e)
					{
						Log.e(TAG, "Error closing inputCipherStream");
					}
				}

				if (isInputStreamOpen)
				{
					try
					{
						inputStream.close();
						isInputStreamOpen = false;
					}
					catch (IOException e)
					{
						Log.e(TAG, "Error closing inputStream");
					}
				}
			}
    	}
    	else if (isInputCipherStreamOpen)
    	{
			// Reached when the object stream failed to open but the decrypting stream was created.
			// The cipher stream and then the file are closed.
			try
			{
				inputCipherStream.close();
				isInputCipherStreamOpen = false;
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error closing inputCipherStream");
			}

			if (isInputStreamOpen)
			{
				try
				{
					inputStream.close();
					isInputStreamOpen = false;
				}
				catch (IOException e)
				{
					Log.e(TAG, "Error closing inputStream");
				}
			}
    	}
    	else if (isInputStreamOpen)
    	{
			// Only the file opened, so only the file is closed.
			try
			{
				inputStream.close();
				isInputStreamOpen = false;
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error closing inputStream");
			}
    	}

    	return objectForStreaming;
    }

    public static void saveKeyStore()
    {
    	// Saves with the login flag set to true.
    	saveKeyStore(true);
    }

    /**
     * Writes sInstance with the given login flag. The flag is stored on the instance before
     * writing, so it is both persisted and kept in memory. Failures are logged and not reported to
     * the caller.
     */
    public static void saveKeyStore(boolean isLoginDataValid)
    {
    	FileOutputStream outputStream = null;
    	CipherOutputStream outputCipherStream = null;
    	ObjectOutputStream outputObjectStream = null;
    	boolean isOutputStreamOpen = false;
    	boolean isOutputCipherStreamOpen = false;
    	boolean isOutputObjectStreamOpen = false;

    	try
		{
			// MODE_PRIVATE replaces any existing file content.
			outputStream = sApplication.openFileOutput(KEYSTORE_FILENAME, Context.MODE_PRIVATE);
			isOutputStreamOpen = true;
		}
		catch (FileNotFoundException e)
		{
			//the key file could not be opened for writing, so nothing is saved
			Log.e(TAG, "Error with writing keyfile");
			outputStream = null;
		}

    	if (isOutputStreamOpen)
    	{
    		try
    		{
        		outputCipherStream = new CipherOutputStream(outputStream, sECipher);
        		isOutputCipherStreamOpen = true;
        		outputObjectStream = new ObjectOutputStream(outputCipherStream);
        		isOutputObjectStreamOpen = true;
    		}
    		catch (IOException e)
			{
				Log.e(TAG, "Error opening output stream from cipherstream");
				outputObjectStream = null;
		    	isOutputObjectStreamOpen = false;
			}
    	}


    	if (isOutputObjectStreamOpen)
    	{
    		try
    		{
    			// Uses the singleton, so getInstance must have run; otherwise sInstance is null
    			// and the write step throws.
    			sInstance.mIsLoginDataValid = isLoginDataValid;
    			outputObjectStream.writeObject(sInstance);
    		}
    		catch (IOException e)
			{
				Log.e(TAG, "Error writing keystore object to objectStream");
			}
			finally
			{
	    		try
				{
					// Flush and close push the buffered object data into the cipher stream, whose
					// close writes the final padded block; without them the file could be cut
					// short.
					outputObjectStream.flush();
					outputObjectStream.close();
					isOutputObjectStreamOpen = false;
				}
				catch (IOException e1)
				{
					Log.e(TAG, "Error closing outputObjectStream");
				}

				if (isOutputCipherStreamOpen)
				{
					try
					{
						outputCipherStream.close();
						isOutputCipherStreamOpen = false;
					}
					catch (IOException e)
					{
						Log.e(TAG, "Error closing outputCipherStream");
					}
				}

				if (isOutputStreamOpen)
				{
					try
					{
						outputStream.close();
						isOutputStreamOpen = false;
					}
					catch (IOException e)
					{
						Log.e(TAG, "Error closing outputStream");
					}
				}				
			}
    	}
    	else if (isOutputCipherStreamOpen)
    	{
			try
			{
				outputCipherStream.close();
				isOutputCipherStreamOpen = false;
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error closing outputCipherStream");
			}

			if (isOutputStreamOpen)
			{
				try
				{
					outputStream.close();
					isOutputStreamOpen = false;
				}
				catch (IOException e)
				{
					Log.e(TAG, "Error closing outputStream");
				}
			}
    	}
    	else if (isOutputStreamOpen)
    	{
			try
			{
				outputStream.close();
				isOutputStreamOpen = false;
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error closing outputStream");
			}
    	}
    }

    private static char[] getCipherKey()
    {
    	TelephonyManager telephoneManagerService = (TelephonyManager)sApplication.getSystemService(Context.TELEPHONY_SERVICE);
    	// The key password depends on this JVM property and the telephony device id at call time.
    	return (System.getProperty("user.name") + telephoneManagerService.getDeviceId()).toCharArray();
    }

    public synchronized byte[] getUserId()
    {
    	byte[] userId = null;

    	if (null != mUserId)
    	{
    		try
			{
				// doFinal decrypts the whole value and leaves the shared cipher ready for the next
				// call. On a padding or block-size error the getter returns null.
				userId = sDCipher.doFinal(mUserId);
			}
			catch (BadPaddingException e)
			{
				Log.e(TAG, "Error with padding in retrieving user id");
			}
			catch (IllegalBlockSizeException e)
			{
				Log.e(TAG, "Error with block size in retrieving user id");
			}
    	}
    	
    	return userId;
    }

    public synchronized byte[] getEmailAddress()
    {
    	byte[] emailAddress = null;

    	if (null != mEmailAddress)
    	{
    		try
			{
    			emailAddress = sDCipher.doFinal(mEmailAddress);
			}
			catch (BadPaddingException e)
			{
				Log.e(TAG, "Error with padding in retrieving email address");
			}
			catch (IllegalBlockSizeException e)
			{
				Log.e(TAG, "Error with block size in retrieving email address");
			}
    	}

    	return emailAddress;
    }

    public synchronized byte[] getPassword()
    {
    	byte[] password = null;

    	if (null != mPassword)
    	{
    		try
			{
    			password = sDCipher.doFinal(mPassword);
			}
			catch (BadPaddingException e)
			{
				Log.e(TAG, "Error with padding in retrieving password");
			}
			catch (IllegalBlockSizeException e)
			{
				Log.e(TAG, "Error with block size in retrieving password");
			}
    	}

    	return password;
    }

    public synchronized byte[] getZipcode()
    {
    	byte[] zipcode = null;

    	if (null != mZipcode)
    	{
    		try
			{
    			zipcode = sDCipher.doFinal(mZipcode);
			}
			catch (BadPaddingException e)
			{
				Log.e(TAG, "Error with padding in retrieving zipcode");
			}
			catch (IllegalBlockSizeException e)
			{
				Log.e(TAG, "Error with block size in retrieving zipcode");
			}
    	}

    	return zipcode;
    }

    /**
     * On an encryption error the previous ciphertext stays in place and the error is only logged.
     */
    public synchronized void setUserId(byte[] userId)
    {
		try
		{
			mUserId = sECipher.doFinal(userId);
		}
		catch (BadPaddingException e)
		{
			Log.e(TAG, "Error with padding in storing user id");
		}
		catch (IllegalBlockSizeException e)
		{
			Log.e(TAG, "Error with block size in storing user id");
		}
    }

    public synchronized void setEmailAddress(byte[] emailAddress)
    {
		try
		{
			mEmailAddress = sECipher.doFinal(emailAddress);
		}
		catch (BadPaddingException e)
		{
			Log.e(TAG, "Error with padding in storing email address");
		}
		catch (IllegalBlockSizeException e)
		{
			Log.e(TAG, "Error with block size in storing email address");
		}
    }

    public synchronized void setPassword(byte[] password)
    {
    	// A null password clears the stored value; the other setters pass null straight to
    	// doFinal.
    	if (null == password) {
    		mPassword = null;
    	}
    	else {
			try
			{
				mPassword = sECipher.doFinal(password);
			}
			catch (BadPaddingException e)
			{
				Log.e(TAG, "Error with padding in storing password");
			}
			catch (IllegalBlockSizeException e)
			{
				Log.e(TAG, "Error with block size in storing password");
			}
    	}
    }

    public synchronized void setZipcode(byte[] zipcode)
    {
		try
		{
			mZipcode = sECipher.doFinal(zipcode);
		}
		catch (BadPaddingException e)
		{
			Log.e(TAG, "Error with padding in storing zipcode");
		}
		catch (IllegalBlockSizeException e)
		{
			Log.e(TAG, "Error with block size in storing zipcode");
		}
    }
    
    /**
     * Reports the flag as loaded from the file or as set in memory by the last save or logout.
     */
    public boolean isLoginDataValid() {
    	return mIsLoginDataValid;
    }
    /**
     * Clears the fields in memory only; the login flag and the saved file are unchanged.
     */
    public void logout() {
    	Log.d(TAG, "Logout the user");
        mUserId = null;
        mEmailAddress = null;
        mPassword = null;
        mZipcode = null;    	
    }
    public void logout(GroceryIQApp app, boolean saveData) {
    	Log.d(TAG, "Logout the user and save the keystore");
    	GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
		// Any sync mode other than 1 sends the list-sharing broadcast before the credentials are
		// cleared.
		int syncMode = (Integer)prefs.getPreference(GroceryIQPreferences.ePreferenceId.SYNC_POLLING_MODE);
		if (syncMode != 1) {
			app.sendBroadcast(new Intent(MainTabActivity.ACTION_SEND_LIST_SHARING_DEP));				
		}
    	logout();
    	if (saveData) {
        	// The store is saved after the fields have been cleared, so the file holds no
        	// credentials and a false flag.
        	saveKeyStore(false);
    	}
    	// Also sets the in-memory flag to false when saveData is false and the file keeps its old
    	// contents.
    	mIsLoginDataValid = false;
    }
}
