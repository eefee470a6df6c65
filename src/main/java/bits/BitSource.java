/*
 * A read-only view over a ZXing BitArray. get and size pass straight through, so index handling
 * follows BitArray.
 */
package bits;

import com.google.zxing.common.BitArray;

/**
 * The bits a decoder reads, backed by ZXing's BitArray.
 */
public final class BitSource {
    private final BitArray bits;

    public BitSource(BitArray bits) {
        this.bits = bits;
    }

    public boolean get(int i) {
        return bits.get(i);
    }

    public int size() {
        return bits.getSize();
    }
}
