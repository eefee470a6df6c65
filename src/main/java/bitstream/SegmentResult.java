/*
 * Immutable result of decoding one segment: the end position, the decoded text and an optional
 * single digit carried into the next segment.
 */
package bitstream;

/**
 * A decoded segment: the position after it, its text, and the digit left over for the next
 * segment, if any.
 */
final class SegmentResult {
    private final int position;
    private final String text;
    /**
     * Only meaningful when hasRemainingDigit is true. The value 0 is otherwise just the default.
     */
    private final int remainingDigit;
    /**
     * Separates "no leftover digit" from a leftover digit that happens to be 0.
     */
    private final boolean hasRemainingDigit;

    SegmentResult(int position, String text) {
        this.position = position;
        this.text = text;
        this.remainingDigit = 0;
        this.hasRemainingDigit = false;
    }

    SegmentResult(int position, String text, int remainingDigit) {
        this.position = position;
        this.text = text;
        this.remainingDigit = remainingDigit;
        this.hasRemainingDigit = true;
    }

    int getPosition() {
        return position;
    }

    String getText() {
        return text;
    }

    int getRemainingDigit() {
        return remainingDigit;
    }

    boolean hasRemainingDigit() {
        return hasRemainingDigit;
    }
}
