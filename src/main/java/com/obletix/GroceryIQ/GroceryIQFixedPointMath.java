package com.obletix.GroceryIQ;

import android.text.TextUtils;
import android.util.Log;

/**
 * The GroceryIQFixedPoint class contains a set of static methods that allow calculations to be
 * done on Number objects.
 * This is useful because the price information is returned as integers from the server.
 * Multiplying and dividing integers can result in weird results i.e. "0" for va/vb when vb > va.
 * Also, most business math will result in more than one decimal place and most int values are
 * the price value * 100.
 * Therefore, the user could be caught in situation where rounding or truncating calculations could
 * give unacceptable values.
 */
public final class GroceryIQFixedPointMath
{
    private static final String TAG = "giq_fixedpointmath";

    /** The max number of characters to allocate in the StringBuffer */
    private static final int MAX_STRING_SIZE       = 64;
    /** The PREDEFINED number of decimal places. */
    public static final int  PRICE_RADIX_POS      = 2;

    /**
     * Multiplies two Number objects together.
     * @param va The multiplicand.
     * @param vb The multiplier.
     * @return The product.
     */
    public final static Number multiply(Number va, Number vb)
    {
        // Base values multiply and the decimal places add. For example, 12.34 × 2.5 is 1234 (2) ×
        // 25 (1) = 30850 with 3 places, which is 30.850. The product is an int, so large bases
        // wrap around. Radix positions keep growing across chained multiplies.
        int base = va.getBaseValue() * vb.getBaseValue();
        int dec = va.getRadixPosition() + vb.getRadixPosition();
        Number vc = new Number(base, dec);
        return vc;
    }
    /**
     * Divides two Number objects.
     * @param va The dividend.
     * @param vb The divisor.
     * @return The quotient.
     */
    public final static Number divide(Number va, Number vb)
    {
        // The dividend gains PRICE_RADIX_POS places, then the bases use integer division, which
        // truncates, and the radix positions subtract. For example, 12.34 / 5 is 123400 (4) / 5 (0)
        // = 24680 with 4 places, which is 2.4680, and 1.00 / 3.00 is 0.33.
        int base = va.getBaseValue() * Number.getScale(PRICE_RADIX_POS) / vb.getBaseValue();
        int dec = (va.getRadixPosition() - vb.getRadixPosition()) + PRICE_RADIX_POS;
        Number vc = new Number(base, dec);
        return vc;
    }
    /**
     * Add two Number objects together.
     * @param va The addend.
     * @param vb The augend.
     * @return The sum.
     */
    public final static Number add(Number va, Number vb)
    {
        Number vc;
        int dec;
        int na = va.getRadixPosition();
        int nb = vb.getRadixPosition();
        int base1 = va.getBaseValue();
        int base2 = vb.getBaseValue();
        
        // Scale values so that their decimal starts line up.
        if (na > nb)
            base2 *= Number.getScale(na - nb);
        else if (na < nb)
        {
            // Only the operand with fewer decimal places is scaled up, so the sum takes the larger
            // radix. For example, 1.5 (15, 1) + 2.25 (225, 2) becomes 150 + 225 = 375 with 2
            // places, which is 3.75.
            base1 *= Number.getScale(nb - na);
            na = nb;
        }
        
        // Add it together and return the result.
        dec = na;
        vc = new Number (base1 + base2, dec);
        return vc;
    }
    /**
     * Subtracts one Number object from another.
     * @param va The minuend.
     * @param vb The subtrahend.
     * @return The difference.
     */
    public final static Number subtract(Number va, Number vb)
    {
        // Subtraction is addition of the negated subtrahend, so it uses the same radix alignment
        // as add.
        Number zb = new Number (vb.getBaseValue() * -1,vb.getRadixPosition());
        return add(va, zb);
    }
    
    /**
     * Compare two numbers
     * @param va the number on the "left" side of the greater than sign (>)
     * @param vb the number on the "right" side of the greater than sign (>)
     * @return true if and only if va > vb
     */
    public static boolean isGreater(Number va, Number vb)
    {        
        boolean bRet = false;
        // Sign tests read the raw base values without rescaling, because the radix never changes a
        // number's sign.
        if ( (vb.mBaseValue < 0) && (va.mBaseValue > 0) )
        {
            // vb less than 0 and va greater than 0
            bRet = true;
        }
        else if ( (vb.mBaseValue > 0) && (va.mBaseValue < 0) )
        {
            // vb greater than 0 and va less than 0
            bRet = false;
        }
        else if ( (vb.mBaseValue > 0) && (va.mBaseValue > 0) )
        {
            // both positive
            Number vResult = subtract(va, vb);
            if (vResult.getBaseValue() > 0)
            {
                // va > vb
                bRet = true;
            }
        }
        else
        {
            // both negative, or at least one is zero
            Number vResult = subtract(vb, va);
            // Zero and negative operands are handled by this branch. vb - va < 0 means va > vb.
            // Equal values give false.
            if (vResult.getBaseValue() < 0)
            { 
                // va > vb
                bRet = true;                
            }
        }
        
        return bRet;
    }
    
    /**
     * The Number class contains all the methods necessary to make calculations easy for the user.
     * All calculations are done in fixed point math.
     */
    public final static class Number
    {
        /** The integer value of the number. */
        private int     mBaseValue;
        /** The number of decimal places. */
        private int     mRadixPosition;
        /** The string buffer that holds strings.  Using this as member data 
        *   helps limit the amount of memory that is allocated and fragmented.
        */
        private StringBuffer mStrBuffer;
        
        /**
         * Constructor that initializes the Number object.
         * @param value The base value (i.e. 1234).
         * @param decpos The radix/decimal place (i.e. 2 --> 12.34).
         */
        public Number (int value, int decpos)
        {
            this.mBaseValue = value;
            this.mRadixPosition = decpos;
            // This buffer is reused by every string method on this instance, and each call clears
            // it first. The capacity is only a starting size.
            mStrBuffer =  new StringBuffer(MAX_STRING_SIZE);
        }
        
        public Number ()
        {
        	this (0,0);
        }
        /**
         * Gets the base value (i.e. 1245)
         * @return The base value.
         */
        public final int getBaseValue ()
        {
            return mBaseValue;
        }
        
        /**
         * Sets the base value.
         * @param nval The base value.
         */
        public final void setBaseValue (int nval)
        {
            mBaseValue = nval;
        }
        
        /**
         * Gets the radix/decimal/"fractional" position (i.e. 3)
         * @return The radix position.
         */
        public final int getRadixPosition ()
        {
            return mRadixPosition;
        }
        
        /**
         * Sets the radix/decimal/"fractional" position.
         * @param dpos The radix/decimal/"fractional" position (i.e. 4).
         */
        public final void setRadixPosition (int dpos)
        {
            mRadixPosition = dpos;
        }
        
        
        /**
         * Gets this number's scaling factor.  This scale factor depends on the 
         * stored radix/decimal/"fractional" position value.  For example, a radix 
         * value of 3 results in a scale of 1000, because one would want to divide
         * base value by a thousand to "move the decimal place" to the 3rd.
         * <br>
         * This scale value is commonly used in external classes to obtain 
         * values that need a different radix position, and when determining
         * if an integer value will fit in a fixed point value's integer/fractional values.
         * @return The scale.
         * @see getScale(int pos)
         */
        
        public final int getScale ()
        {
            int nCount = getRadixPosition();
            return getScale(nCount);
        }
        
        /**
         * Gets a base 10 scaling value based on a decimal place.
         * @param nHowManyZeros The decimal place.
         * @return The scale value.
         */
        public final static int getScale (int nHowManyZeros)
        {
            // Returns 10^n. Zero or negative n gives 1. n above 9 exceeds the int range and wraps.
            int i = nHowManyZeros;
            int nScale = 1;
            for (; i > 0; --i)
            {
                nScale *= 10;
            }
            return nScale;
        }
        
        
        /**
         * Gets the base value as a double.
         * @return The double representation of the base value.
         */
        public double getDoubleValue () 
        {
	    // The base is scaled in floating point, so 1234 with radix 2 gives 12.34, subject to
	    // double rounding.
	    return ( (double) getBaseValue()) / getScale();
        }
        
        /**
         * Gets the decimal value with comma separation based on the current 
         * scale (mRadixPosition).
         * @return The number as a formatted string.
         * @see getStringValue(int displayRadixPos, boolean bAddComma).
         */
        public String getStringValue ()
        {
            return getStringValue(getScale(), getBaseValue(), true);
        }
        
        /**
         * This common routine is used to turn an "int" like value to
         * a humanized string with commas and a decimal point.
         * @param nScale The power of ten scale (i.e. 100 for 0.34).
         * @param nBaseVal The integer/int value of the number (i.e. 34, not 0.34).
         * @param bAddCommas Will add commas when needed if true.
         * @return The string value.
         */
        private final String getStringValue(int nScale, int nBaseVal, boolean bAddCommas)
        {
            mStrBuffer.setLength(0);
            // The integer part uses truncating division, so the fraction is written separately
            // after the point.
            int nSignLen = (nBaseVal < 0) ? 1 : 0;
            if (nBaseVal < 0)
            {
                mStrBuffer.append('-');
                nBaseVal = -nBaseVal;
            }
            int nInteger = nBaseVal / nScale;
            int nDecPos = 0;
            mStrBuffer.append( (int) nInteger);
            nDecPos = mStrBuffer.length();
            
            // Append the fractional part, padded with leading zeros.
            if (nScale > 1)
            {
                mStrBuffer.append( '.');
                int nRemainder = nBaseVal % nScale;
                // Writes one '0' for each power of ten below the scale that is larger than the
                // remainder. For example, scale 1000 and remainder 5 give ".00" and then "5",
                // making ".005". Remainder 0 gives ".000" and appends nothing more.
                int j = 1;
                while (j < nScale)
                {
                    if (j > nRemainder)
                    {
                        mStrBuffer.append('0');
                    }
                    j *= 10;
                }
                if (nRemainder != 0)
                    mStrBuffer.append(nRemainder);
            }
            
            // This routine will add commas at the thousands place 
            // and every 3rd place to the left.
            if (bAddCommas)
            {
                // nDecPos is the length of the sign and integer part. A comma goes before every third digit
                // counting from the right, so 1234567 becomes "1,234,567".
                while (nDecPos - nSignLen > 3)
                {
                    nDecPos -= 3;
                    mStrBuffer.insert(nDecPos, ",");
                }
            }
            
            // Convert the buffer to string.
            return mStrBuffer.toString();
        }
        
        /**
         * Gets the decimal value based on the specified decimal place,
         * optionally with comma separation.
         * The decimal value will be rounded if it doesn't line up exactly, 
         * otherwise it will be an exact conversion.
         * @param decpos The decimal (aka radix) position to return. 
         * @param bAddComma Will add commas when needed if true.
         * @return The number as a string.
         * @see getStringValue() - the function with no decimal position; defaults to current radix position.
         */
        public String getStringValue (int decpos, boolean bAddComma)
        {
            int nCurPos = getRadixPosition();
            int nScaleToUse = getScale();
            int nValToUse = getBaseValue();
            if (nCurPos < decpos)
            {
                // When more places are requested, the value and the scale are widened by the same
                // factor. For example, 1.25 (125, 2) shown with 3 places is 1250 / 1000, giving
                // "1.250".
                int nFactor = getScale(decpos - nCurPos);
                nValToUse *= nFactor;
                nScaleToUse *= nFactor;
            }
            else if (nCurPos > decpos)
            {
                int nFactor = getScale(nCurPos - decpos);
                // Adding half the factor before the integer division rounds halves upward. For
                // example, 1235 with 3 places shown with 2 gives (5 + 1235) / 10 = 124, which is
                // "1.24".
                nValToUse = ( (nFactor/2) + nValToUse) / nFactor;
                nScaleToUse /= nFactor;
            }
            
            return getStringValue(nScaleToUse, nValToUse, bAddComma);
        }
        
        /**
         * This gets the base value up to the decimal point.
         * Here is a summary: 1234 has radix pos of 2 --> 12, radix pos is 1 --> 123 ...
         * @return The base (int) value up to the decimal point.
         */
        public int getIntegerValue ()
        {
            // Uses truncating integer division, so 1234 with radix 2 gives 12.
            return getBaseValue() / getScale();
        }
        
        /**
         * This gets the base value after the decimal point.
         * Here is a summary: 1234 has radix pos of 2 --> 34, radix pos is 1 --> 4
         * @return The base (int) value after the decimal point.
         */
        public int getFractionalValue ()
        {
            return getBaseValue () % getScale();
        }
        
        /**
         * This routine takes a radix position and returns the fixed point number's 
         * base value rescaled to that position (with standard rounding).
         * @param decpos The position of the decimal point (i.e. 2 for cents).
         * @return The rescaled base value.
         * @see getIntegerValue()
         */
        public int getIntegerValue (int decpos)
        {
            int nCurPos = getRadixPosition();
            int nValToUse = getBaseValue();
            if (nCurPos < decpos)
            {
                int nFactor = getScale(decpos - nCurPos);
                nValToUse *= nFactor;
            } 
            else if (nCurPos > decpos)
            {
                int nFactor = getScale(nCurPos - decpos);
                // Same half-up rounding as the string form. For example, 1235 with radix 3
                // rescaled to 2 gives 124.
                nValToUse = ( (nFactor/2) + nValToUse) / nFactor;                
            }
            return nValToUse;
        }
        
        
        
        
        /**
         * Sets the Number object's value.
         * @param s The string to use to set the value.
         */
        public void setValue (String s)
        {
            // Empty or null input sets the value to 0 with radix 0 instead of throwing.
            if (TextUtils.isEmpty(s))
            {
                Log.e(TAG, "Number.setValue(): Requested value is empty or null.");
                setBaseValue(0);
                setRadixPosition(0);
                return;
            }
            // Trim the string.
            String str = s.trim().replace(",", "");
            int nDecPos = str.indexOf('.');
            // If no decimal point, just go with an int.
            if (nDecPos == -1)
            {
                try {
                    setValue(Integer.parseInt(str));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert '" + str + "' into an integer.", e);
                    setValue(0);
                }
            }
            else
            {
                // Chop the decimal part.
                mStrBuffer.setLength(0);
                mStrBuffer.append(str.subSequence(0, nDecPos));
                mStrBuffer.append(str.subSequence(nDecPos + 1, str.length()));
                // Commas are removed first. The number of digits after the '.' becomes the radix,
                // so "1,234.50" becomes 123450 with radix 2.
                int nNewDecPos = str.length() - 1 - nDecPos;
                try {
                    setValue(Integer.parseInt(mStrBuffer.toString()), nNewDecPos);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot convert '" + str + "' into an integer.", e);
                    // On a parse failure the value is reset to 0 and the radix to 0, so the old
                    // radix is not kept.
                    setValue(0);
                }
            }
        }
        
        /**
         * Sets the Number object's value.
         * @param base The integer value of the number.
         */
        public void setValue (int base)
        {
            setBaseValue(base);
            setRadixPosition(0);
        }
        /**
         * Sets the Number object's value.
         * @param base The base value or value up to the decimal point.
         * @param dec The decimal position.
         */
        public void setValue (int base, int dec)
        {
            setBaseValue(base);
            setRadixPosition (dec);
        }
        /**
         * Sets the Number object's value.
         * @param n The number to use to set the value.
         */
        public void setValue (Number n)
        {
            setBaseValue(n.getBaseValue());
            setRadixPosition (n.getRadixPosition());
        }
    }
    
   
}
