/*
 * Splits a string of GS1 element digits into "(AI)value" fields. Three static tables, keyed by
 * identifiers of two, three and four digits, each give a pair: a fixed/variable flag and a length.
 * parseFields walks the string from the front. For each field it looks up the identifier, cuts the
 * value at the fixed length or at the variable maximum, and appends the bracketed result. It then
 * continues with the text that follows.
 */
package bitstream;

import java.util.HashMap;
import java.util.Map;

import errors.FieldParseException;

/**
 * Splits the digits of one decoded GS1 segment into its application identifiers and writes each
 * field as "(AI)value". A field of fixed length takes exactly that many characters; a variable one
 * takes at most its maximum.
 */
final class FieldParser {
    /**
     * Two-digit identifiers. Each value is {flag, length}, where flag 1 means fixed and 0 means
     * variable.
     */
    private static final Map<String, int[]> TWO = new HashMap<>();
    private static final Map<String, int[]> THREE = new HashMap<>();
    private static final Map<String, int[]> FOUR = new HashMap<>();

    // {1, n}: fixed length n; {0, n}: variable length up to n
    static {
        // The order of the put calls matters only if a key repeats, because a later put replaces
        // the earlier pair.
        put(TWO, 1, 18, "00");
        put(TWO, 1, 14, "01", "02");
        put(TWO, 0, 20, "10", "21");
        put(TWO, 1, 6, "11", "12", "13", "15", "16", "17");
        put(TWO, 1, 2, "20");
        put(TWO, 0, 29, "22");
        put(TWO, 0, 8, "30", "37");
        put(TWO, 0, 30, "90", "91", "92", "93", "94", "95", "96", "97", "98", "99");
        put(THREE, 0, 30, "240", "241", "250", "251", "400", "401", "403");
        put(THREE, 0, 6, "242");
        put(THREE, 0, 17, "253");
        put(THREE, 0, 20, "254", "420");
        put(THREE, 1, 17, "402");
        put(THREE, 1, 13, "410", "411", "412", "413", "414");
        put(THREE, 0, 15, "421", "423");
        put(THREE, 1, 3, "422", "424", "425", "426");
        // Adds the sixty keys "310" to "369", all fixed at 7 characters. The first of those
        // characters is the decimal-point digit that parseFields moves into the identifier.
        for (int ai = 310; ai <= 369; ai++) {
            put(THREE, 1, 7, String.valueOf(ai));
        }
        put(THREE, 0, 16, "390", "392");
        put(THREE, 0, 19, "391", "393");
        put(THREE, 0, 31, "703");
        put(FOUR, 1, 13, "7001");
        put(FOUR, 0, 30, "7002", "8003", "8004", "8007");
        put(FOUR, 1, 10, "7003", "8101");
        put(FOUR, 1, 14, "8001");
        put(FOUR, 0, 20, "8002");
        put(FOUR, 1, 6, "8005", "8100");
        put(FOUR, 1, 18, "8006", "8018");
        put(FOUR, 0, 12, "8008");
        put(FOUR, 0, 25, "8020");
        put(FOUR, 1, 2, "8102");
        put(FOUR, 0, 70, "8110");
    }

    private FieldParser() {
    }

    /**
     * Stores the same {fixed, length} pair under every given identifier, with a new array for each
     * key.
     */
    private static void put(Map<String, int[]> table, int fixed, int length, String... ais) {
        for (String ai : ais) {
            table.put(ai, new int[]{fixed, length});
        }
    }

    /**
     * The fields of raw as "(AI)value" text; null when raw is empty.
     */
    static String parseFields(String raw) throws FieldParseException {
        // Callers get null, not an empty string, when there is nothing to parse.
        if (raw.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        String rest = raw;
        while (!rest.isEmpty()) {
            // One character cannot hold even a two-digit identifier.
            if (rest.length() < 2) {
                throw new FieldParseException("Truncated field: " + rest);
            }
            int aiLength;
            int[] spec;
            // Prefixes are tried from two digits up, so a matching two-digit identifier always
            // wins over a longer one starting with the same digits.
            if (TWO.containsKey(rest.substring(0, 2))) {
                aiLength = 2;
                spec = TWO.get(rest.substring(0, 2));
            } else if (rest.length() >= 3 && THREE.containsKey(rest.substring(0, 3))) {
                // For the 3-digit prefixes of the 4-digit measure AIs the length includes the
                // fourth (decimal point) digit.
                aiLength = 3;
                spec = THREE.get(rest.substring(0, 3));
            } else if (rest.length() >= 4 && FOUR.containsKey(rest.substring(0, 4))) {
                aiLength = 4;
                spec = FOUR.get(rest.substring(0, 4));
            } else {
                throw new FieldParseException("Unknown application identifier: " + rest);
            }
            // Example: "0112345678901234" matches "01" {1,14}, so end = 2 + 14 = 16.
            int end = aiLength + spec[1];
            // A fixed field must be complete. A variable field may end early, when the input runs
            // out.
            if (spec[0] == 1 && rest.length() < end) {
                throw new FieldParseException("Field too short: " + rest);
            }
            // A variable field takes everything up to its maximum, so any digits inside that span
            // belong to it. "10ABC" with "10" {0,20} gives end = min(22, 5) = 5 and the output
            // "(10)ABC".
            end = Math.min(end, rest.length());
            // Measure identifiers are the three-digit keys that are fixed at 7, or variable at 16,
            // 19 or 31: 310–369, 390–393 and 703.
            boolean measure = aiLength == 3
                    && (spec[0] == 1 && spec[1] == 7 || spec[1] == 16 || spec[1] == 19 || spec[1] == 31);
            // Example: "3103000123" matches "310" {1,7}, so end = 10 and idEnd = 4, and the output
            // is "(3103)000123".
            int idEnd = measure ? aiLength + 1 : aiLength;
            out.append('(').append(rest, 0, idEnd).append(')').append(rest, idEnd, end);
            rest = rest.substring(end);
        }
        return out.toString();
    }
}
