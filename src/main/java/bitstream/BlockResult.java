/*
 * One numeric block: two values in 0..10 and the bit position after them. The constructor rejects
 * anything else with DecodeException, so the getters only ever return 0..10, where 10 means end.
 */
package bitstream;

import errors.DecodeException;

/**
 * A block of two decoded digits and the position after it; the value 10 stands for the end
 * (FNC1) in either place.
 */
final class BlockResult {
    static final int END = 10;

    private final int newPosition;
    private final int first;
    private final int second;

    BlockResult(int newPosition, int first, int second) throws DecodeException {
        // Example: (p, 3, 10) is accepted and reads as digit 3 followed by the end. (p, 11, 0)
        // throws.
        if (first < 0 || first > 10 || second < 0 || second > 10) {
            throw DecodeException.create();
        }
        this.newPosition = newPosition;
        this.first = first;
        this.second = second;
    }

    int getNewPosition() {
        return newPosition;
    }

    int getFirst() {
        return first;
    }

    int getSecond() {
        return second;
    }

    /** The first digit is the end. */
    boolean isEnd() {
        // When true, no digit of this block is data. endsAfterFirst instead means the first value
        // is a real digit and the end comes after it.
        return first == END;
    }

    /** The second digit is the end. */
    boolean endsAfterFirst() {
        return second == END;
    }
}
