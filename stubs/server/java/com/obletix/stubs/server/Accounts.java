// Stand-in for the accounts part of the app's servers (Login, Register, ForgotPassword), not the real service.
package com.obletix.stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * The server's accounts: e-mail address, password and a numeric user id each. Kept in memory and,
 * when the system property "obletix.server.accounts" names a file, loaded from and saved to it.
 * <p>
 * Other server parts look users up through {@link #of(ReplacementServer)}:
 * {@code Accounts.of(server).userId(email)}, {@code emailOf(userId)}, {@code exists(userId)}.
 */
public class Accounts {
    /** Register's ReturnValue codes (the app maps each to a message). */
    static final int EMAIL_USED = 1, BAD_ZIP = 2, BAD_USER_ID = 4, BAD_EMAIL = 5, BAD_PASSWORD_LENGTH = 6,
            DATABASE_ERROR = 8, SERVER_EXCEPTION = 9, COMMON_WORDS = 11, CONTAINS_USER_ID = 12, ILLEGAL_CHAR = 13;

    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");
    private static final Pattern PASSWORD_CHARS = Pattern.compile("[A-Za-z0-9!@#$%^*()_+=.,?~-]*");
    private static final Pattern ZIP = Pattern.compile("[0-9]{5}");
    private static final String[] COMMON = { "password", "passwort", "qwert", "asdf", "zxcv", "123456", "654321",
            "abcdef", "letmein", "welcome", "iloveyou", "admin", "monkey", "dragon", "grocery", "shopping" };

    private static final Map<ReplacementServer, Accounts> sByServer = new WeakHashMap<ReplacementServer, Accounts>();

    private static class Account {
        final long id;
        final String email;
        final String password;
        final boolean superSaver;

        Account(long id, String email, String password, boolean superSaver) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.superSaver = superSaver;
        }
    }

    private final Map<String, Account> mByEmail = new java.util.HashMap<String, Account>();
    private final File mFile;
    private long mNextId = 1001;
    /** Mails the server sent: "to", then the text. */
    private final List<String[]> mOutbox = new ArrayList<String[]>();

    Accounts(File file) throws IOException {
        mFile = file;
        if (file != null && file.isFile()) {
            load();
        }
    }

    static void register(ReplacementServer server) {
        String path = System.getProperty("obletix.server.accounts");
        final Accounts accounts;
        try {
            accounts = new Accounts(path == null ? null : new File(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (sByServer) {
            sByServer.put(server, accounts);
        }
        server.operation("Login", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return accounts.login(form.get("Email"), form.get("Password"));
            }
        });
        server.operation("Register", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return accounts.register(form.get("Email"), form.get("Password"), form.get("Zip"),
                        Boolean.parseBoolean(form.get("SuperSaver")));
            }
        });
        server.operation("ForgotPassword", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return accounts.forgotPassword(form.get("Email"));
            }
        });
    }

    /** The accounts of this server. */
    public static Accounts of(ReplacementServer server) {
        synchronized (sByServer) {
            return sByServer.get(server);
        }
    }

    /** The user id of the account with this e-mail address (any case), or -1. */
    public synchronized long userId(String email) {
        Account account = email == null ? null : mByEmail.get(email.toLowerCase(Locale.US));
        return account == null ? -1 : account.id;
    }

    /** The e-mail address of the account with this user id, or null. */
    public synchronized String emailOf(long userId) {
        for (Account account : mByEmail.values()) {
            if (account.id == userId) {
                return account.email;
            }
        }
        return null;
    }

    /** Whether an account has this user id (as the app sends it: digits). */
    public boolean exists(String userId) {
        try {
            return userId != null && emailOf(Long.parseLong(userId.trim())) != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The mails sent so far (each: address, text). */
    public synchronized List<String[]> outbox() {
        return Collections.unmodifiableList(new ArrayList<String[]>(mOutbox));
    }

    synchronized ReplacementServer.Reply login(String email, String password) {
        Account account = email == null ? null : mByEmail.get(email.trim().toLowerCase(Locale.US));
        if (account == null || !account.password.equals(password)) {
            return ReplacementServer.Reply.status("FAIL").put("Message", "The e-mail address or password is not correct.");
        }
        return signedIn(account);
    }

    synchronized ReplacementServer.Reply register(String email, String password, String zip, boolean superSaver) {
        if (email == null || password == null) {
            // The request lacks a value the registration needs: the server's exception code.
            return failure(SERVER_EXCEPTION);
        }
        email = email.trim();
        int at = email.indexOf('@');
        String name = at < 0 ? email : email.substring(0, at);
        int code = 0;
        if (name.length() > 64) {
            code = BAD_USER_ID;
        } else if (!EMAIL.matcher(email).matches()) {
            code = BAD_EMAIL;
        } else if (zip != null && zip.length() > 0 && !ZIP.matcher(zip).matches()) {
            code = BAD_ZIP;
        } else if (password.length() < 8 || password.length() > 64) {
            code = BAD_PASSWORD_LENGTH;
        } else if (!PASSWORD_CHARS.matcher(password).matches()) {
            code = ILLEGAL_CHAR;
        } else if (password.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)) && name.length() >= 3) {
            code = CONTAINS_USER_ID;
        } else if (containsCommonWord(password)) {
            code = COMMON_WORDS;
        } else if (mByEmail.containsKey(email.toLowerCase(Locale.US))) {
            code = EMAIL_USED;
        }
        if (code != 0) {
            return failure(code);
        }
        Account account = new Account(mNextId++, email, password, superSaver);
        mByEmail.put(email.toLowerCase(Locale.US), account);
        try {
            save();
        } catch (IOException e) {
            mByEmail.remove(email.toLowerCase(Locale.US));
            return failure(DATABASE_ERROR);
        }
        return signedIn(account).put("ReturnValue", 0);
    }

    synchronized ReplacementServer.Reply forgotPassword(String email) {
        Account account = email == null ? null : mByEmail.get(email.trim().toLowerCase(Locale.US));
        if (account == null) {
            return ReplacementServer.Reply.status("FAIL").put("Message", "No account uses this e-mail address.");
        }
        mOutbox.add(new String[] { account.email, "Your Grocery iQ password is: " + account.password });
        return ReplacementServer.Reply.status("OK");
    }

    private static boolean containsCommonWord(String password) {
        String lower = password.toLowerCase(Locale.US);
        for (String word : COMMON) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static ReplacementServer.Reply failure(int code) {
        return ReplacementServer.Reply.status("FAIL").put("ReturnValue", code);
    }

    private static ReplacementServer.Reply signedIn(Account account) {
        return ReplacementServer.Reply.status("OK").put("UserID", account.id).put("Email", account.email);
    }

    /** The file holds one property per account: id = email TAB password TAB superSaver. */
    private void load() throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(mFile);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        for (String key : properties.stringPropertyNames()) {
            String[] fields = properties.getProperty(key).split("\t", 3);
            long id = Long.parseLong(key);
            mByEmail.put(fields[0].toLowerCase(Locale.US), new Account(id, fields[0], fields[1], Boolean.parseBoolean(fields[2])));
            mNextId = Math.max(mNextId, id + 1);
        }
    }

    private void save() throws IOException {
        if (mFile == null) {
            return;
        }
        Properties properties = new Properties();
        for (Account account : mByEmail.values()) {
            properties.setProperty(String.valueOf(account.id), account.email + "\t" + account.password + "\t" + account.superSaver);
        }
        OutputStream out = new FileOutputStream(mFile);
        try {
            properties.store(out, "Replacement server accounts");
        } finally {
            out.close();
        }
    }
}
