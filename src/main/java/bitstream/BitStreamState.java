/*
 * Holds the mutable cursor and current encodation for BitStreamDecoder. A new state starts at
 * position 0 in digit mode. The decoder moves the cursor with setPosition or skip and changes mode
 * only through the three switch methods, so mode is always one of the three constants.
 */
package bitstream;

/**
 * Where BitStreamDecoder stands in the bits and which encodation it is in: upper (alphanumeric),
 * lower (ISO/IEC 646) or digits.
 */
final class BitStreamState {
    private static final int DIGITS = 0;
    private static final int UPPER = 1;
    private static final int LOWER = 2;

    private int position;
    private int mode = DIGITS;

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * Moves by count bits, so a negative count moves back.
     */
    void skip(int count) {
        position += count;
    }

    boolean isUpperMode() {
        return mode == UPPER;
    }

    boolean isLowerMode() {
        return mode == LOWER;
    }

    void switchToUpper() {
        mode = UPPER;
    }

    void switchToLower() {
        mode = LOWER;
    }

    void switchToDigits() {
        mode = DIGITS;
    }
}
