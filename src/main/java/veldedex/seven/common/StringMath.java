/*
 * Adds decimal numbers given as strings using BigDecimal, returning "Format Error" when either
 * input fails the regex check.
 */
package veldedex.seven.common;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringMath {
    static String formatError = "Format Error";

    static String Add(String statementString){
        // Increments by one, for example "2.5" gives "3.5".
        if(checkFormat(statementString)) return Add(statementString, "1");
        return formatError;
    }

    static boolean checkFormat(String statementString){
        // Needs digits before any point and at least one digit after it, so "1." and ".5" are
        // rejected.
        String num = "^([-+]?[0-9]+?)([\\.][0-9]+?)?";
        Pattern p = Pattern.compile(num);
        Matcher m = p.matcher(statementString);
        return m.matches();
    }

    static String Add(String str1, String str2){
        if(checkFormat(str1) && checkFormat(str2))
            return (new BigDecimal(str1).add(new BigDecimal(str2)).toString());
        return formatError;
    }
}
