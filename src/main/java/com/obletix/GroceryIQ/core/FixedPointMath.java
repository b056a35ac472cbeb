/*
 * Decimal fixed-point arithmetic on int values. A Number holds a base integer and a radix
 * position, and its value is the base divided by 10 to the radix, so (1299, 2) is 12.99. Number
 * parses strings, formats with optional thousands separators, and rescales to another radix with
 * half-up rounding. The static add, subtract, multiply, divide and isGreater methods combine two
 * Numbers and return new ones. Currency strings use symbols and formats loaded once from string
 * resources into static fields.
 */
package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.R;

/**
 * Utility class for house math operation methods used within GroceryIQ.
 */
public final class FixedPointMath {
    private static final String TAG = "giq_fixedpointmath";

    public static final class Number {
        private int mBaseValue;
        private int mRadixPosition;
        /**
         * Scratch buffer reused by each formatting and parsing call on this Number; results are
         * copied out with toString.
         */
        private StringBuffer mStrBuffer;

        public Number(int value, int decimalPos) {
            mBaseValue = value;
            mRadixPosition = decimalPos;
            mStrBuffer = new StringBuffer(MAX_STRING_SIZE);
        }
        
        public Number() {
            this(0,0);
        }
        
        public final int getBaseValue() {
            return mBaseValue;
        }
        
        public final void setBaseValue(int value) {
            mBaseValue = value;
        }

        public final int getRadixPosition() {
            return mRadixPosition;
        }
        
        public final void setRadixPosition(int decimalPos) {
            mRadixPosition = decimalPos;
        }

        public final int getScale() {
            return Number.getScale(getRadixPosition());
        }
        
        /**
         * Returns 10 to the power decimalPos, or 1 for zero or negative positions. The result fits
         * in an int only up to 9 places.
         */
        public static final int getScale(int decimalPos) {
            int power = 1;
            for (int nRadixPos = decimalPos ; nRadixPos > 0; --nRadixPos) {
                power *= 10;
            }
            return power;
        }
        
        public double getDoubleValue() {
            return (double)((double)getBaseValue() / (double)getScale());
        }

        /**
         * Returns the given value in string form, using the given scale to place
         * the decimal point.
         */
        private final String getStringValue(int scale, int value, boolean bAddCommas) {
            mStrBuffer.setLength(0);
            
            // Integer division truncates toward zero, so for -0.50 (value -50, scale 100)
            // integerVal is 0 and the sign has to be added here by hand.
            int integerVal = value / scale;
            if (value < 0 && integerVal == 0) {
                mStrBuffer.append('-');
            }
            mStrBuffer.append(integerVal);
            
            // Marks where the integer digits end, which is where the comma insertion below starts
            // counting.
            int nDecimalPos = mStrBuffer.length();
            if (scale > 1) {
                mStrBuffer.append('.');

                int fractionVal = Math.abs(value % scale);
                // Adds one leading zero for each place value above the fraction, padding it to the
                // scale's width. With scale 100, fraction 5 gives "05", and fraction 0 gives "00"
                // and skips the append below.
                for (int nPlVal = 1; nPlVal < scale; nPlVal *= 10) {
                    if (nPlVal > fractionVal) {
                        mStrBuffer.append('0');
                    } 
                }
                if (fractionVal != 0) {
                    mStrBuffer.append(fractionVal);
                }
            }
            
            if (bAddCommas) {
                // Inserts a comma every three digits, moving left from the end of the integer
                // part, e.g. "1234567.00" becomes "1,234,567.00".
                while (nDecimalPos > 3) {
                    mStrBuffer.insert(nDecimalPos - 3,",");
                    nDecimalPos -= 3;
                }
            }
                    
            return mStrBuffer.toString();
        }
        
        public String getStringValue() {
            return getStringValue(getScale(), getBaseValue(), true);
        }

        
        /**
         * Returns the value of this number in string form in the specified number radix.
         * @param radix The number of decimal digits to use.
         */
        public String getStringValue(int radix, boolean bAddCommas) {

            final int thisRadix = getRadixPosition();
            int thisScale = getScale();
            int thisBaseVal = getBaseValue();

            // Widening multiplies, e.g. 12.5 (125, 1) at radix 2 gives 1250 at scale 100, "12.50".
            // Narrowing adds half the divisor before dividing, so 12.345 (12345, 3) at radix 2
            // gives 1235, "12.35".
            if (thisRadix < radix) {
                int mulVal = getScale(radix - thisRadix);
                thisBaseVal *= mulVal;
                thisScale *= mulVal;

            } else if (thisRadix > radix) {
                int divVal = getScale(thisRadix - radix);
                thisBaseVal = (thisBaseVal + (divVal / 2)) / divVal;
                thisScale /= divVal;
            }

            return getStringValue(thisScale, thisBaseVal, bAddCommas);
        }

        public String getCurrencyStringValue(Context ctx) {
            if (sCurrencySymbol == null) {
                initializeCurrencyInfo(ctx);
            }

            String strVal;
            // The test uses the raw base value, not the scaled one. Below 100, the base is printed
            // alone at scale 1 with the sub-unit symbol, so base 75 gives "75" in the sub-unit
            // format.
            if (mBaseValue >= 100) {
                strVal = String.format(sCurrencyFormat, sCurrencySymbol, getStringValue());
            }
            else {
                strVal = String.format(sCurrencySubFormat, sCurrencySubSymbol, getStringValue(1, mBaseValue, false));
            }
            return strVal;
        }

        /**
         * Truncates toward zero; the fractional part keeps the sign of the base value.
         */
        public int getIntegerValue() {
            return getBaseValue() / getScale();
        }
        
        public int getFractionalValue() {
            return getBaseValue() % getScale();
        }

        
        /**
         * Returns the base value rescaled to the given radix with the same half-up rounding as
         * getStringValue, e.g. 1.50 (150, 2) at radix 0 gives 2.
         */
        public int getIntegerValue(int radix) {
            int thisRadix = getRadixPosition();
            int thisBaseVal = getBaseValue();

            if (thisRadix < radix) {
                thisBaseVal *= getScale(radix - thisRadix);

            }
            else if (thisRadix > radix) {
                int divVal = getScale(thisRadix - radix);
                thisBaseVal = (thisBaseVal + (divVal / 2)) / divVal;
            }
            
            return thisBaseVal;
        }
        
        
        
        /**
         * Set the value of this number from input string.  
         * @param strVal Input decimal value, in string form.
         *               This value can be negative, and may be prefixed or postfixed with
         *               space characters.  Commas, such as a thousands separator, are
         *               ignored.
         */
        public void setValue(String strVal) {
            // An empty or null string, or one that fails to parse, leaves the value as 0 at radix
            // 0.
            if (TextUtils.isEmpty(strVal)) {
                Log.e(TAG,"Number.setValue(): Requested value is empty or null.");
                setBaseValue(0);
                setRadixPosition(0);
            }
            else {
                // Example: " 1,234.5 " becomes "1234.5", the digits "12345" are parsed, and the
                // radix is 1, the number of characters after the point.
                String value = strVal.trim().replace(",", "");
                int decimalLoc = value.indexOf('.');
                
                if (decimalLoc == -1) {
                    try {
                        setValue(Integer.parseInt(value));
                    }
                    catch(NumberFormatException e)
                    {
                        Log.e(TAG, "Cannot convert '" + value + "' into an integer.", e);
                        setValue(0);
                    }
                }
                else {
                    mStrBuffer.setLength(0);
                    mStrBuffer.append(value.subSequence(0, decimalLoc));
                    mStrBuffer.append(value.subSequence(decimalLoc + 1, value.length()));
                    
                    int radixLoc = value.length() - 1 - decimalLoc;
                    try {
                        setValue(Integer.parseInt(mStrBuffer.toString()), radixLoc);
                    }
                    catch(NumberFormatException e)
                    {
                        Log.e(TAG, "Cannot convert '" + value + "' into an integer.", e);
                        setValue(0);
                    }
                }
            }
        }
        
        public void setValue(int value) {
            setBaseValue(value);
            setRadixPosition(0);
        }

        public void setValue(int baseVal, int radixPos) {
            setBaseValue(baseVal);
            setRadixPosition(radixPos);
        }

        public void setValue(Number otherVal) {
            setBaseValue(otherVal.getBaseValue());
            setRadixPosition(otherVal.getRadixPosition());
        }
    };


    public static final int PRICE_RADIX_POS = 2;

    
    public static final Number multiply(Number lhs, Number rhs) {
        // Radices add, so 1.50 (150, 2) times 2.0 (20, 1) gives 3000 at radix 3, which is 3.000.
        final int product = lhs.getBaseValue() * rhs.getBaseValue();
        final int radix = lhs.getRadixPosition() + rhs.getRadixPosition();
        return new Number(product, radix);
    }
    
    public static final Number divide(Number lhs, Number rhs) {
        // Radices subtract, and the dividend gains PRICE_RADIX_POS places before the division
        // truncates. For example, 7.50 (750, 2) ÷ 2 (2, 0) = 37500 at radix 4, and 1.00 ÷ 3.00 =
        // 33 at radix 2. A zero divisor base throws ArithmeticException.
        int lhsVal = lhs.getBaseValue() * Number.getScale(PRICE_RADIX_POS);
        int radix = lhs.getRadixPosition() - rhs.getRadixPosition() + PRICE_RADIX_POS;
        if (radix < 0) {
            lhsVal *= Number.getScale(-radix);
            radix = 0;
        }
        final int quotient = lhsVal / rhs.getBaseValue();
        return new Number(quotient, radix);
    }
    
    
    public static final Number add(Number lhs, Number rhs) {

        int lhsRadix = lhs.getRadixPosition();
        int rhsRadix = rhs.getRadixPosition();

        int lhsVal = lhs.getBaseValue();
        int rhsVal = rhs.getBaseValue();
        
        // Scales the value with fewer places up to the larger radix before adding, e.g. 1.5 (15,
        // 1) plus 0.25 (25, 2) gives 150 + 25 = 175 at radix 2.
        if (lhsRadix > rhsRadix) {
            rhsVal *= Number.getScale(lhsRadix - rhsRadix);
        }
        else if (lhsRadix < rhsRadix) {
            lhsVal *= Number.getScale(rhsRadix - lhsRadix);
            lhsRadix = rhsRadix;
        }
        
        final int sum = lhsVal + rhsVal;
        final int radix = lhsRadix;
        return new Number(sum, radix);
    }
    
    
    public static final Number subtract(Number lhs, Number rhs) {
        
        // Subtraction is addition of the negated right operand at its own radix.
        final Number negRhs = new Number(rhs.getBaseValue() * -1, rhs.getRadixPosition());
        return FixedPointMath.add(lhs, negRhs);
    }

    public static boolean isGreater(Number lhs, Number rhs){
        // The flag holds whether lhs is greater than rhs. Opposite signs are settled by sign
        // alone. When both are positive, lhs minus rhs must be positive; otherwise, including any
        // zero, rhs minus lhs must be negative, so lhs 0 and rhs -1 gives true.
        boolean isLess = false;
        
        if ((rhs.mBaseValue < 0) && (lhs.mBaseValue > 0)) {
            isLess =  true;
        }
        else if((rhs.mBaseValue > 0) && (lhs.mBaseValue<0)){
            isLess = false;
        }
        else if((rhs.mBaseValue > 0) && (lhs.mBaseValue>0)) {
            if( subtract(lhs, rhs).getBaseValue() > 0) {
                isLess = true;
            }
        }
        else if(subtract(rhs, lhs).getBaseValue() < 0) {
            isLess = true;
        }

        return isLess;
    }
    
    
    
    /**
     * Called from getCurrencyStringValue whenever the symbol field is still null, so all four
     * fields come from the context passed on that first call.
     */
    private static void initializeCurrencyInfo(Context ctx) {
        sCurrencySymbol = ctx.getString(R.string.currency_symbol);
        sCurrencyFormat = ctx.getString(R.string.currency_format);
        sCurrencySubSymbol = ctx.getString(R.string.currency_subsymbol);
        sCurrencySubFormat = ctx.getString(R.string.currency_subformat);
    }
    
    
    private static final int MAX_STRING_SIZE = 64;
    private static String sCurrencySymbol = null;
    private static String sCurrencyFormat = null;
    private static String sCurrencySubSymbol = null;
    private static String sCurrencySubFormat = null;
}
