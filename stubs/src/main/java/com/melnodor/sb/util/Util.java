// Stand-in for the host server's class com.melnodor.sb.util.Util: system property helpers.
package com.melnodor.sb.util;

public final class Util {

    private Util() {
    }

    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /**
     * A missing or non-numeric value gives the default.
     */
    public static int getIntSystemProperty(String name, int defaultValue) {
        try {
            return Integer.parseInt(System.getProperty(name, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLongSystemProperty(String name, long defaultValue) {
        try {
            return Long.parseLong(System.getProperty(name, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
