package com.obletix.mobile.networking.security;

/**
 * Keys of the list-sync cipher. The short key and the last four digits of the PID give the
 * shift schedule; the long key is the cipher alphabet, a permutation of DECODE_STR.
 * ListSyncService holds the decoder; encode is its inverse.
 */
public class CipherKey {
    /** The plain alphabet; quote, '#', '|', ']' and '&' stay outside it. */
    public static final String DECODE_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789<>/=:._- ";
    public static final int DECODE_STR_LEN = DECODE_STR.length();

    private static String sShortKey = "";
    private static String sLongKey = DECODE_STR;

    public static void setShortKey(String key) {
        sShortKey = key;
    }

    /**
     * Sets the cipher alphabet from a key word: its distinct characters of DECODE_STR in order,
     * then the rest of DECODE_STR. A key that already is a permutation of DECODE_STR stays as it is.
     */
    public static void setLongKey(String key) {
        StringBuilder alphabet = new StringBuilder(DECODE_STR_LEN);
        for (String part : new String[] { key, DECODE_STR }) {
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (DECODE_STR.indexOf(c) >= 0 && alphabet.indexOf(String.valueOf(c)) < 0) {
                    alphabet.append(c);
                }
            }
        }
        sLongKey = alphabet.toString();
    }

    public static String getShortKey() {
        return sShortKey;
    }

    public static String getLongKey() {
        return sLongKey;
    }

    /** Appends the pid to content, then ciphers content in place. */
    public static void encode(StringBuilder content, String pid) {
        content.append(pid);

        int pidLength = pid.length();
        int[] digits = new int[] {
                Integer.parseInt(pid.substring(pidLength - 2, pidLength)),
                Integer.parseInt(pid.substring(pidLength - 4, pidLength - 2)) };
        int keyLength = sShortKey.length() * 2;
        int[] shifts = new int[keyLength];
        for (int i = 0; i < keyLength; i++) {
            shifts[i] = DECODE_STR.indexOf(sShortKey.charAt(i % sShortKey.length())) * 2 + digits[i % 2];
        }

        int count = 0;
        int lastEncoded = 0;
        for (int i = 0; i < content.length(); i++) {
            int plain = DECODE_STR.indexOf(content.charAt(i));
            if (plain < 0) {
                continue;
            }
            ++count;
            int encoded = ((plain + lastEncoded + shifts[count % keyLength]) % DECODE_STR_LEN + DECODE_STR_LEN) % DECODE_STR_LEN;
            content.setCharAt(i, sLongKey.charAt(encoded));
            lastEncoded = encoded;
        }
    }
}
