package io.valrirex.valrirex_job_analysis.utils;

public class StringValueUtil {

    /**
     * True for null, blank text and the text "null".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value.trim());
    }

    /**
     * True when the text is made of digits only.
     */
    public static boolean isNumber(String value) {
        return value != null && value.matches("\\d+");
    }

    /**
     * Drops trailing zeros after a decimal point: "2.50" gives "2.5" and "3.0" gives "3".
     */
    public static String retVal(String value) {
        if (value == null || !value.contains(".")) {
            return value;
        }
        return value.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    public static String appendString(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * The integer value of the text, 0 for empty or non-numeric text.
     */
    public static int getIntValue(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
