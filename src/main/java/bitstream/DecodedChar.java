/*
 * Pairs one decoded character with the bit position after it, so the decoder can move its cursor
 * there. isEnd is true for any '$' value.
 */
package bitstream;

/**
 * One decoded character and the position after it; '$' is the end (FNC1) character.
 */
final class DecodedChar {
    static final char END = '$';

    private final int newPosition;
    private final char value;

    DecodedChar(int newPosition, char value) {
        this.newPosition = newPosition;
        this.value = value;
    }

    int getNewPosition() {
        return newPosition;
    }

    char getChar() {
        return value;
    }

    boolean isEnd() {
        return value == END;
    }
}
