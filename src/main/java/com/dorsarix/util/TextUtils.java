/*
 * Loose input checks. Emptiness goes to Android's TextUtils, an email needs only three or more
 * characters and an '@', and a mobile number is accepted by its length, a prefix for that length,
 * and digits after it.
 */
package com.dorsarix.util;

public class TextUtils {

    public static boolean isEmpty(CharSequence str) {
        return android.text.TextUtils.isEmpty(str);
    }

    public static boolean isEmail(String str){
        if(isEmpty(str)){
            return false;
        }
        if(str.length() < 3)
            return false;
        if( str.indexOf('@') >= 0) {
            return true;
        }
        return false;
    }

    /**
     * The length picks the required prefix, and index marks where the digit check starts. For
     * example, "+8613812345678" has 14 characters and starts with "+861", so the check starts at
     * index 4 and the call returns true.
     */
    public static boolean isMobile(String str){
        if(isEmpty(str)){
            return false;
        }
        int len = str.length();
        int index = 1;
        if( len == 10 ){
            char c0 = str.charAt(0);
            if( c0 < '2' || c0 > '9' )
                return false;
        } else  if( len == 11 ){
            if( str.charAt(0) != '1' )
                return false;
        } else  if( len == 12 ){
            if( !str.startsWith("+1"))
                return false;
            // For 12 characters, the digit after "+1" may not be 0 or 1.
            if( str.charAt(2) == '0' || str.charAt(2) == '1' )
                return false;
            index = 2;
        } else if( len == 13 ){
            if( !str.startsWith("861"))
                return false;
            // The required prefix already ends in the leading '1', so digit checking starts just
            // past it.
            index = 3;
        } else if( len == 14 ){
            if( !str.startsWith("+861"))
                return false;
            index = 4;
        } else {
            return false;
        }

        for(int i = index; i< len; i++){
            char c = str.charAt(i);
            if( c < '0' || c > '9')
                return false;
        }
        return true;
    }
}
