/*
 * Static helpers that render fixed-width text fields: zero-padded 12-digit numbers, right-aligned
 * 12-character strings, hex length prefixes and two-letter command headers with a 10-digit code.
 */
package ru.seltano.mm.logic;

import java.util.regex.Pattern;

public class FieldFormat {
    public static final Pattern TWELVE_DIGITS = Pattern.compile("\\d{12}");

    public static String formatChar(char c) {
        return String.format("%c", c);
    }

    public static String formatLong12(long value) {
        return String.format("%012d", value);
    }

    public static String formatLongWithPrefix(long value, String prefix) {
        // The prefix is right-aligned in 12 characters, then the value follows in 12 digits:
        // prefix "AB" and value 5 give ten spaces, AB and 000000000005.
        return String.format("%12s%012d", prefix, value);
    }

    public static String padLeft12(String value) {
        return String.format("%12s", value);
    }

    /**
     * The length is written as at least two uppercase hex digits: base "K" and value "abc" give
     * "K03abc".
     */
    public static String appendLengthPrefixed(String base, String value) {
        return base + String.format("%02X", value.length()) + value;
    }

    public static String commandHeader(Command cmd, int code) {
        return String.format("%c%c%010d", cmd.firstChar, cmd.secondChar, code);
    }
}
