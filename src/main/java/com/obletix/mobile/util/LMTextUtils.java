package com.obletix.mobile.util;

public class LMTextUtils {

    /**
     * Removes all whitespace from the beginning and end of a StringBuilder.
     * the string buffer itself is returned (not a copy)
     * 
     * @param sb the original text
     * @return the trimmed string builder
     */
    public static StringBuilder trim(StringBuilder sb) {

        int len = sb.length();
        int st = 0;
    
        while ((st < len) && Character.isWhitespace(sb.charAt(st))) {
            st++;
        }
        if (st > 0) {
            sb.delete(0, st);
            len -= st;
        }
        // Leading whitespace is already deleted, so the trailing scan starts from the shortened
        // length.
        st = len;
        
        while ((st > 0) && Character.isWhitespace(sb.charAt(st - 1))) {
            st--;
        }
        if (st < len) {
            // Truncates in place. All-whitespace input ends up empty.
            sb.setLength(st);
        }   
        
        return(sb);
    }
}
