/*
 * Trims trailing spaces and control characters from strings.
 */
package com.ixririx.ioicommunity.merchant;

public final class StringUtils {

    static {
        new DialogHelper();
    }

    /**
     * Walks back from the end until it finds a char above code 32, so "ab \t" returns "ab" and an
     * all-blank string returns "".
     */
    public static String trimTrailingWhitespace(String input) {
        int stringLength;
        for (stringLength = input.length(); stringLength > 0; stringLength--)
        {
            char[] chars = input.toCharArray();
            if (chars[stringLength - 1] > 32)
            {
                break;
            }
        }
        return input.substring(0, stringLength);
    }
}
