/*
 * Checked error for bits that hold no valid encoding; instances come only from create.
 */
package errors;

/**
 * The bits do not hold a valid encoding.
 */
public final class DecodeException extends Exception {
    private DecodeException() {
    }

    public static DecodeException create() {
        return new DecodeException();
    }
}
