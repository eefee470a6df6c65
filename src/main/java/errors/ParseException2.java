package errors;

/**
 * Decoded data that can't be split into its fields.
 */
public final class ParseException2 extends Exception {
    public ParseException2(String message) {
        super(message);
    }
}
