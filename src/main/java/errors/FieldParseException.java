/*
 * Checked error whose message is passed on to Exception as its detail message.
 */
package errors;

/**
 * Decoded data that can't be split into its fields.
 */
public final class FieldParseException extends Exception {
    public FieldParseException(String message) {
        super(message);
    }
}
