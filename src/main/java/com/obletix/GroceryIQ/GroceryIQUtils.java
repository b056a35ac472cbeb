/*
 * Static helpers shared across the app: a cached screen width, toast messages chosen from a
 * content-provider insert URI, regex checks for email and zip code, keyboard hiding, cart price
 * text built from fixed-point quantity and price, a favorites insert that first queries for a
 * matching item, memory logging, version lookup and two string escaping helpers. The only state
 * kept between calls is the cached screen width. displayItemInsertStatus and
 * insertToFavoritesDedup both give special meaning to an insert URI whose last path segment is
 * "-1".
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroceryIQUtils
{
    /**
     * Holds -1 until the first call computes a width; after that, every call returns the first
     * value, whatever context is passed.
     */
    private static int mScreenWidthDensityPixels = -1;

    public static int getScreenWidthDensityPixels(Context context)
    {
        // Any value of zero or more counts as already computed.
        if (mScreenWidthDensityPixels > -1)
        {
            return mScreenWidthDensityPixels;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            mScreenWidthDensityPixels = context.getResources().getConfiguration().screenWidthDp;
        }
        else
        {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Converts pixels to density-independent pixels, e.g. 480 px at density 1.5 gives 320;
            // the cast below drops any fraction.
            float screenWidthDp = dm.widthPixels / dm.density;
            mScreenWidthDensityPixels = (int) screenWidthDp;
        }
        return mScreenWidthDensityPixels;
    }

    public static void displayItemInsertStatus(Context context, Uri insertUri)
    {
        // Get name of the content provider operation
        String matchUriStr = insertUri.toString();
        String lastSegment = insertUri.getLastPathSegment();
        // Cuts the last segment off the URI string, leaving its trailing slash, so the matcher
        // sees the operation URI without the id or marker at its end.
        Uri matchUri = Uri.parse(matchUriStr.substring(0, matchUriStr.length() - lastSegment.length()));
        // Matcher codes 400 to 402 select the favorites messages; every other code falls to the
        // default branch.
        int match = UserDataProvider.sUriMatcher.match(matchUri);
        int resource;
        switch (match)
        {
            case 400:
            case 401:
            case 402:
                // A last segment of -1 marks a duplicate favorite
                if (lastSegment.equals("-1"))
                {
                    resource = R.string.message_favorites_duplicate;
                }
                else
                {
                    resource = R.string.message_favorites_singular;
                }
                break;

            // Outside the favorites codes, only a "-1" result gets a toast; any other insert
            // returns without a message.
            default:
                if (lastSegment.equals("-1"))
                {
                    resource = R.string.message_selected_list_duplicate;
                }
                else
                {
                    return;
                }
                break;
        }
        Toast.makeText(context, resource, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidEmail(String aEmailAddress)
    {
        // Requires a local part of letters, digits, underscores or hyphens in dot-separated
        // groups, then domain labels and a final label of at least two letters; the pattern is
        // compiled again on each call.
        Pattern p = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher m = p.matcher(aEmailAddress);
        if (m.matches())
        {
            return true;
        }
        return false;
    }

    public static void hideKeyboard(Activity activity)
    {
        //Hide keyboard from View v
        View v = activity.getWindow().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (v != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view)
    {
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isValidZipcode(String zipcode)
    {
        // Accepts exactly five digits, so a nine-digit zip with a hyphen is rejected.
        Pattern p = Pattern.compile("^[0-9]{5}$");
        Matcher m = p.matcher(zipcode);
        if (m.matches())
        {
            return true;
        }
        return false;
    }

    public static int getApiLevel()
    {
        // Each class probe that loads raises the level to the value set after it; the first
        // missing class ends the probes, so the result stays 7 at most.
        int nApiLevel = 1;
        try
        {
            Class.forName("android.widget.SlidingDrawer");
            nApiLevel = 3;
            Class.forName("android.view.animation.AnticipateInterpolator");
            nApiLevel = 4;
            Class.forName("android.accounts.Account");
            nApiLevel = 6;
            Class.forName("android.webkit.ValueCallback");
            nApiLevel = 7;
        }
        catch (ClassNotFoundException e)
        {
            // Just continue on
        }

        return nApiLevel;
    }

    public static String calculatePriceText(Context context, FixedPointMath.Number nQuantity, FixedPointMath.Number nPrice, int nByWeight)
    {
        String nRetVal = "";
        String sCurrencySymbol = context.getString(R.string.currency_symbol);
        // A nonzero nByWeight selects weight wording with the unit label read from preferences;
        // zero selects count wording.
        if (nByWeight != 0)
        {
            // Weight based
            GroceryIQPreferences sPrefs = GroceryIQApp.getPreferences();
            String sQuanityLabel = (String) sPrefs.getPreference(GroceryIQPreferences.ePreferenceId.WEIGHT_UNIT);
            // Here the price goes to the format string as separate integer and fractional parts,
            // while the other branches pass its string value.
            if ((nQuantity.getDoubleValue() > 0.0) && (nPrice.getDoubleValue() > 0.0))
            {
                // Quantity and price text
                nRetVal = String.format(context.getString(R.string.cart_item_weight_price), nQuantity.getStringValue(), sQuanityLabel, sCurrencySymbol, nPrice.getIntegerValue(), nPrice.getFractionalValue());
            }
            else if (nQuantity.getDoubleValue() > 0.0)
            {
                // Quantity only text
                nRetVal = String.format(context.getString(R.string.cart_item_weight), nQuantity.getStringValue(), sQuanityLabel);
            }
            else if (nPrice.getDoubleValue() > 0.0)
            {
                // Price only text
                nRetVal = String.format(context.getString(R.string.cart_item_price), sCurrencySymbol, nPrice.getStringValue());
            }
        }
        else
        {
            // Count based
            String sQuanityLabel = context.getString(R.string.cart_item_quantity_label);
            // The count shows only above one: quantity 1 with price 2.50 gives price-only text,
            // and quantity 0 with price 0 gives the empty string.
            if ((nQuantity.getIntegerValue() > 1) && (nPrice.getDoubleValue() > 0.0))
            {
                // Quantity and price text
                nRetVal = String.format(context.getString(R.string.cart_item_quantity_price), sQuanityLabel, nQuantity.getIntegerValue(), sCurrencySymbol, nPrice.getStringValue());
            }
            else if (nQuantity.getIntegerValue() > 1)
            {
                // Quantity only text
                nRetVal = String.format(context.getString(R.string.cart_item_quantity), sQuanityLabel, nQuantity.getIntegerValue());
            }
            else if (nPrice.getDoubleValue() > 0.0)
            {
                // Price only text
                nRetVal = String.format(context.getString(R.string.cart_item_price), sCurrencySymbol, nPrice.getStringValue());
            }
        }
        // Stays empty when neither quantity nor price qualifies in the chosen branch.
        return nRetVal;
    }

    public static Uri insertToFavoritesDedup(Activity act, Uri insertUri, String title, String description, long catId, long id, ContentValues values)
    {
        // Only a URI ending in "-1" triggers the lookup and insert; any other URI is returned
        // unchanged.
        if (insertUri.getLastPathSegment().equals("-1"))
        {
            String[] PROJECTION = { UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID };
            // Matches undeleted items with the same title, subtitle and category id.
            String nWhereClause = UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE + " = ?"
                    + " AND " + UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE + " = ?"
                    + " AND " + UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID + " = ?"
                    + " AND " + UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED + " = 0";

            String[] args = { title, description, String.valueOf(catId) };
            Cursor nCursor = act.getContentResolver().query(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI, PROJECTION, nWhereClause, args, null);
            // When a match exists, nothing is inserted and the "-1" URI is returned as it came.
            if (nCursor.getCount() == 0)
            {
                // Not found by name in our favorites list so add it
                long srcId = 0;
                // Reads the second path segment as the source id; it stays 0 when that segment is
                // absent or empty, and a non-numeric segment makes parseLong throw.
                if (insertUri.getPathSegments().size() > 1)
                {
                    String srcIdSegment = insertUri.getPathSegments().get(1);
                    if (!srcIdSegment.isEmpty())
                    {
                        srcId = Long.parseLong(srcIdSegment);
                    }
                }
                // Builds the dedup URI with the source id and then the item id appended, e.g.
                // source 5 and id 12 give a path ending in 5/12.
                Uri targetUri = ContentUris.withAppendedId(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI_DEDUP, srcId);
                targetUri = ContentUris.withAppendedId(targetUri, id);
                // The URI returned by the insert replaces the input and becomes the result.
                insertUri = act.getContentResolver().insert(targetUri, values);
            }
            // Closed on both the insert and the match paths.
            nCursor.close();
        }
        return insertUri;
    }

    /**
     * Set an image resource in an ImageView.
     */
    @SuppressWarnings("deprecation")
    public static void setImageResource(ImageView image, int resourceId)
    {
        image.setImageResource(resourceId);
    }

    /**
     * Set a URI image in an ImageView.
     */
    @SuppressWarnings("deprecation")
    public static void setImageURI(ImageView image, String fileLoc)
    {
        image.setImageURI(Uri.parse(fileLoc));
    }

    /*
     * Forces garbage collections and finalization.
     */
    public static void clearUncommittedMemory()
    {
        // Requests a collection, runs pending finalizers, then requests another collection so
        // objects released by finalizers can be reclaimed too.
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        rt.runFinalization();
        rt.gc();
    }

    /**
     * Turns the kilobyte counts of Debug.MemoryInfo into megabytes, e.g. 2048 times 1/1024 gives
     * 2.0.
     */
    private static final double mbConversion = (1.0 / 1024);


    /*
     * Print the memory usage to the log along with a passed message for context
     */
    public static void memoryDump(String message)
    {
        // Collecting first keeps garbage awaiting collection out of the figures logged below.
        clearUncommittedMemory();
        Log.i("Mem", message);
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        // Takes the "other" dirty pages, which the log line below labels "other".
        int javaAllocated = mi.otherPrivateDirty;
        double jaMB = javaAllocated * mbConversion;
        int dalvikAllocated = mi.dalvikPrivateDirty;
        double daMB = dalvikAllocated * mbConversion;
        int nativeAllocated = mi.nativePrivateDirty;
        double naMB = nativeAllocated * mbConversion;
        Log.i("Mem", String.format("other: %d = %g Native: %d = %g MB Dalvik: %d = %g", javaAllocated, jaMB, nativeAllocated, naMB, dalvikAllocated, daMB));
    }


    public static int getVersionCode(Context context)
    {
        // Stays -1 when the package lookup fails, so callers can tell a failed lookup from a real
        // code.
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();

        try
        {
            // Looks up this app's own package with no extra flags; only versionCode is read.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.w("GIQUtils", "Error trying to retrieve application version code!");
        }

        return versionCode;
    }

    /**
     * Characters to escape
     */
    private static final char DOUBLE_QUOTE_CHAR = '\"';
    private static final char SINGLE_QUOTE_CHAR = '\'';
    private static final char ESCAPE_CHAR = '\\';

    /**
     * Escape the string passed
     * @param sqlString The string to escape
     * @return The escaped string
     */
    public static String sqlEscapeString(String sqlString)
    {
        StringBuilder stringBuilder = new StringBuilder();
        // Only strings holding a double quote are wrapped and escaped, e.g. a"b becomes 'a\"b';
        // any other string is returned unchanged, without quotes.
        if (sqlString.indexOf(DOUBLE_QUOTE_CHAR) != -1)
        {
            stringBuilder.append(SINGLE_QUOTE_CHAR);
            for (int i = 0; i < sqlString.length(); i++)
            {
                switch (sqlString.charAt(i))
                {
                    // Adds a backslash before each double quote, then falls through so the quote
                    // itself is appended after the switch.
                    case DOUBLE_QUOTE_CHAR:
                        stringBuilder.append(ESCAPE_CHAR);
                        // Fall through intended
                    case SINGLE_QUOTE_CHAR:
                    default:
                        break;
                }
                stringBuilder.append(sqlString.charAt(i));
            }
            stringBuilder.append(SINGLE_QUOTE_CHAR);
        }
        else
        {
            stringBuilder.append(sqlString);
        }
        return stringBuilder.toString();
    }

    public static String cleanEscapeSqlString(String sqlString)
    {
        // Turns each run of non-word characters into one space, collapses whitespace and trims,
        // e.g. "milk, 2% (gal)" becomes "milk 2 gal".
        return sqlString.replaceAll("[^\\w]+", " ").replaceAll("[\\s]+", " ").trim();
    }
}
