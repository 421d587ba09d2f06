/*
 * Checks, rounds and prints the decimal text typed into config fields, always with a dot separator
 * and a fixed number of decimal places, so that parse and format agree.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.Locale;

final class PhantomEquipmentDecimalInput {
    private PhantomEquipmentDecimalInput() {
    }

    /**
     * Empty text passes so that a field can be cleared while typing. Otherwise the text must be
     * digits with at most one dot, not in first place, no more than decimals digits after that
     * dot, and a finite value within min and max inclusive. With decimals 2, "1.234" fails and
     * "5." passes.
     */
    static boolean isValid(String value, double min, double max, int decimals) {
        if (value == null) {
            return false;
        }
        if (value.isEmpty()) {
            return true;
        }

        int allowedDecimals = Math.max(0, decimals);
        int separatorIndex = value.indexOf('.');
        if (separatorIndex == 0 || separatorIndex != value.lastIndexOf('.')) {
            return false;
        }
        if (separatorIndex >= 0 && value.length() - separatorIndex - 1 > allowedDecimals) {
            return false;
        }

        int integerEnd = separatorIndex >= 0 ? separatorIndex : value.length();
        for (int index = 0; index < value.length(); index++) {
            if (index == separatorIndex) {
                continue;
            }
            if (!Character.isDigit(value.charAt(index))) {
                return false;
            }
        }
        if (integerEnd == 0) {
            return false;
        }

        try {
            double parsed = parse(value);
            return Double.isFinite(parsed)
                    && parsed >= min
                    && parsed <= max;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    static double parse(String value) {
        return Double.parseDouble(value);
    }

    /**
     * Rounds half up at the given place: 0.125 with decimals 2 becomes round(12.5) = 13, then
     * 0.13. Decimals of zero or less round to a whole number.
     */
    static double quantize(double value, int decimals) {
        if (decimals <= 0) {
            return Math.round(value);
        }
        double scale = Math.pow(10.0, decimals);
        return Math.round(value * scale) / scale;
    }

    /**
     * Locale.ROOT keeps the dot separator that parse expects, whatever the user's locale.
     */
    static String format(double value, int decimals) {
        int scale = Math.max(0, decimals);
        return String.format(Locale.ROOT, "%." + scale + "f", quantize(value, scale));
    }
}
