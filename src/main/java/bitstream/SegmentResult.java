package bitstream;

/**
 * A decoded segment: the position after it, its text, and the digit left over for the next
 * segment, if any.
 */
final class SegmentResult {
    private final int position;
    private final String text;
    private final int symbol;
    private final boolean hasSymbol;

    SegmentResult(int position, String text) {
        this.position = position;
        this.text = text;
        this.symbol = 0;
        this.hasSymbol = false;
    }

    SegmentResult(int position, String text, int symbol) {
        this.position = position;
        this.text = text;
        this.symbol = symbol;
        this.hasSymbol = true;
    }

    int getPosition() {
        return position;
    }

    String getText() {
        return text;
    }

    int getSymbol() {
        return symbol;
    }

    boolean hasSymbol() {
        return hasSymbol;
    }
}
