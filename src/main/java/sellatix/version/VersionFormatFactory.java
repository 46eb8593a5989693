package sellatix.version;

import sellatix.util.KDebug;

public class VersionFormatFactory {
    /**
     * Invokes the appropriate private member method to parse into a Comparable
     * String format
     *
     * @param fmt
     *            specifies the format of str.
     * @param str
     *            String containing version information.
     * @return String representation of comparable value, or an empty string
     *         if the format was not recognized.
     */
    public static String parseIntoString(VersionFormatEnum fmt, String str) {
        // Returns exactly six characters, or an empty string when parsing fails. Examples:
        // INTERNAL "4" gives "040000", DOTTED "04.60" gives "046000", and a longer result is cut
        // to its first six characters. fmt and str must be non-null.
        if (db.on()) {
            db.println("parseIntoString: enum=" + fmt.value() + "   str=" + str);
        }

        // A failure caught below leaves seq empty, and the padding step is then skipped.
        String seq = "";

        switch (fmt.value()) {
        // INTERNAL has no catch because getInternalVersionString never throws
        // IllegalArgumentException.
        case VersionFormatEnum._INTERNAL:
            seq = getInternalVersionString(str);
            break;
        case VersionFormatEnum._NE:
            try {
                seq = getNeVersionString(str);
            } catch (IllegalArgumentException e) {
                printException(fmt.value(), str);
            }
            break;
        case VersionFormatEnum._ELEJAR:
            try {
                seq = getEleVersionString(str);
            } catch (IllegalArgumentException e) {
                printException(fmt.value(), str);
            }
            break;
        case VersionFormatEnum._ELEJAR_CACHING_PROPERTY:
            try {
                seq = getCachingVersionString(str);
            } catch (IllegalArgumentException e) {
                printException(fmt.value(), str);
            }
            break;
        case VersionFormatEnum._ELE_MULTI_CLASSPATH_PROPERTY:

            try {
                seq = getClassPathVersionString(str);
            } catch (IllegalArgumentException e) {
                printException(fmt.value(), str);
            }
            break;
        case VersionFormatEnum._DOTTED:
            try {
                seq = getDottedVersionString(str);
            } catch (IllegalArgumentException e) {
                printException(fmt.value(), str);
            }
            break;
        default:
            break;
        }

        if (db.on()) {
            db.println("parseIntoString: seq=" + seq);
        }

        /*
         * Check seq to see that it is exactly six characters long. If it is
         * less, pad with zeros. If more, truncate.
         */
        if (seq.length() != 0) {
            if (seq.length() <= 6) {
                while (seq.length() < 6) {
                    seq += "0";
                }
            } else {
                seq = seq.substring(0, 6);
            }
            if (db.on()) {
                db.println("parseIntoString: after trim/pad, seq=" + seq);
            }
        }

        return seq;
    }

    /**
     * Prefixes a single-character version with a zero.
     *
     * @param input
     *            Version number.
     * @return Version number with at least two characters.
     */
    private static String getInternalVersionString(String input) {
        String version = input;
        // pad to 2 digits since version number may be only 1 digit
        if (version.length() == 1) {
            version = "0" + version;
        }

        return version;
    }

    /**
     * Strips the digits before the '-' sign and reformats to the Dotted form.
     *
     * @param input
     *            String for NE format.
     * @return String for Dotted format.
     * @throws IllegalArgumentException
     *             Is thrown if there is no '-' within the first 8 characters
     *             or if the part before it is not in Dotted form.
     */
    private static String getNeVersionString(String input)
            throws IllegalArgumentException {
        String version;
        // Strip the digits before the '-' sign and reformat to the Dotted
        // form
        int dash = input.indexOf("-");
        // The dash must sit at index 1 to 7, so the dotted part is 1 to 7 characters long.
        // Example: "04.60-12" gives "0460".
        if ((dash > 0) && (dash <= 7)) {
            String numbers = input.substring(0, dash);
            version = getDottedVersionString(numbers);
        } else {
            throw new IllegalArgumentException();
        }

        return version;
    }

    /**
     * Takes the part after the last '_' and before the '.jar'.
     *
     * @param input
     *            String for ELEJAR format.
     * @return String for base information listed for ELEJAR format
     * @throws IllegalArgumentException
     *             Is thrown if the string does not have the form ELE*_*.jar.
     */
    private static String getEleVersionString(String input)
            throws IllegalArgumentException {
        String version;
        // Get the base version after the '_'
        int base = input.lastIndexOf('_');
        // The prefix and suffix checks are case-sensitive. The version is the text between the
        // last '_' and the final ".jar", so "ELE_46.jar" gives "46".
        if ((base > 0) && (input.startsWith("ELE")) && (input.endsWith(".jar"))) {
            String eleVersion = input.substring((base + 1),
                    (input.length() - 4));
            version = getInternalVersionString(eleVersion);
        } else {
            throw new IllegalArgumentException();
        }

        return version;
    }

    private static String getCachingVersionString(String input)
            throws IllegalArgumentException {
        String version;
        // Get the base version after the last '-'
        int base = input.lastIndexOf('-');
        // Example: "ctc.launcher.ctc-jar-ele-04.60" takes "04.60" after the last '-' and gives
        // "0460".
        if ((base > 0) && (input.startsWith("ctc.launcher.ctc-jar-ele"))) {
            String eleVersion = input.substring((base + 1), input.length());
            version = getDottedVersionString(eleVersion);
        } else {
            throw new IllegalArgumentException();
        }

        return version;
    }

    private static String getClassPathVersionString(String input)
            throws IllegalArgumentException {
        String version;
        // Get the base version after the last '-'
        int base = input.lastIndexOf('-');
        if ((base > 0) && (input.startsWith("ctc.clurlELE"))) {
            String eleVersion = input.substring((base + 1), input.length());
            version = getDottedVersionString(eleVersion);
        } else {
            throw new IllegalArgumentException();
        }

        return version;
    }

    /**
     * Removes the '.' at the third position of the string. The third
     * character must be a '.'.
     *
     * @param input
     *            String for Dotted format.
     * @return The string without the '.'.
     * @throws IllegalArgumentException
     *             Is thrown if the '.' was not found in the correct position.
     */
    private static String getDottedVersionString(String input)
            throws IllegalArgumentException {
        String version;
        // An input shorter than three characters has no third character and is invalid too.
        if ((input.length() > 2) && (input.charAt(2) == '.')) {
            String beforeDot = input.substring(0, 2);
            String afterDot = input.substring(3, input.length());
            version = beforeDot + afterDot;
        } else {
            throw new IllegalArgumentException();
        }

        return version;
    }

    /**
     * Failures are reported only through the debug channel, so callers see just the empty result.
     */
    private static void printException(int formatType, String str) {
        if (db.on()) {
            db.println("Invalid version format: (" + formatType + ", " + str
                    + ")");
        }
    }

    private static final KDebug db = new KDebug("VersionFormatFactory");
}
