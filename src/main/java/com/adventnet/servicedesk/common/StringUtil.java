/*
 * Puts a leading quote on text that a spreadsheet would read as a formula, so that the cell shows
 * the text as it is.
 */
package com.adventnet.servicedesk.common;

/**
 * String helpers.
 */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Text that starts with a character a spreadsheet reads as the start of a formula (=, +, -, @,
     * tab, carriage return) gets a leading quote, so the cell is shown as text and never evaluated.
     */
    public String replaceVulnarableChar(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Only the first character is checked. For example, "=SUM(A1)" becomes "'=SUM(A1)", while
        // "a=b" is returned unchanged.
        if ("=+-@\t\r".indexOf(str.charAt(0)) > -1) {
            return "'" + str;
        }
        return str;
    }
}
