package com.obletix.GroceryIQ;

import android.text.TextUtils;

/**
 * This class allows for a packaging representation for a sub pack
 * such as six-pack.
 */
public class ItemPackaging {
    // abbreviations for units of measure, looked up by unit of measure index
    private static final String[] UNITS_OF_MEASURE_ABBR = {
            "",        // none
            "",        // each
            "box",
            "case",
            "cc",
            "cl",
            "cm",
            "ct.",
            "cubic in.",
            "c.",        // cup
            "ct.",
            "fl. oz.",
            "ft.",
            "g",
            "gal.",    // gallon
            "",        // hank
            "in.",
            "kg",
            "kit",
            "lb.",
            "liter",
            "m",        // meter  
            "mg",
            "ml",
            "oz.",
            "pc.",
            "pkg.",
            "pr.",
            "pt.",
            "qt.",
            "set",
            "sq. ft.",
            "yd",
            "bag"
    };

    /**
     * Creates a string representing packaging of an item with sub pack.
     */
    public static String createPackagingString(String unitString,
                                               int uomIndex,
                                               String containerString,
                                               String c_unitString,
                                               int c_uomIndex,
                                               String c_containerString) {
        // An empty unitString yields an empty result; the container and sub-pack parts are only
        // appended after a main unit.
        StringBuilder pkgStr = new StringBuilder(128);
        if ( !TextUtils.isEmpty( unitString ) ) {
            pkgStr.append(unitString);
            // Index 0 and any out-of-range index add no unit. Indexes whose abbreviation is empty
            // still add the separating space. For example, "12" with index 11 gives "12 fl. oz.".
            if ( uomIndex > 0 && uomIndex < UNITS_OF_MEASURE_ABBR.length ) {
                pkgStr.append(' ').append(UNITS_OF_MEASURE_ABBR[uomIndex]);
            }
            if ( !TextUtils.isEmpty( containerString ) ) {
                pkgStr.append(' ').append( containerString );
            }
            
            // The sub pack is considered only when a main unit was given.
            if ( !TextUtils.isEmpty( c_unitString ) ) {
                pkgStr.append(' ').append(c_unitString);
                if ( c_uomIndex > 0 && c_uomIndex < UNITS_OF_MEASURE_ABBR.length ) {
                    pkgStr.append(' ').append(UNITS_OF_MEASURE_ABBR[c_uomIndex]);
                }
                if ( !TextUtils.isEmpty( c_containerString ) ) {
                    pkgStr.append(' ').append( c_containerString );
                }
            }
        }
        return pkgStr.toString();
    }
}
