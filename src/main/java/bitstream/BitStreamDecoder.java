package bitstream;

import bits.BitSource;
import errors.DecodeException;
import errors.FieldParseException;

final class BitStreamDecoder {
    private final BitSource bits;
    private final BitStreamState state = new BitStreamState();
    private final StringBuilder result = new StringBuilder();

    BitStreamDecoder(BitSource bits) {
        this.bits = bits;
    }

    // Reads bitCount bits starting at position, most significant bit first.
    static int readBitsAt(BitSource source, int position, int bitCount) {
        int result = 0;
        for (int i = 0; i < bitCount; i++) {
            if (source.get(position + i)) {
                result |= 1 << (bitCount - i - 1);
            }
        }
        return result;
    }

    private DecodedChar decodeAlphaChar(int position) {
        int bitCount = 5;
        int subSet = readBits(position, bitCount);
        if (subSet == 15) {
            return new DecodedChar(position + 5, '$');
        }
        if (subSet >= 5 && subSet < 15) {
            return new DecodedChar(position + 5, (char)(subSet + 43));
        }
        bitCount = 6;
        subSet = readBits(position, bitCount);
        if (subSet >= 32 && subSet < 58) {
            return new DecodedChar(position + 6, (char)(subSet + 33));
        }
        char c = '\u0000';
        switch (subSet) {
            case 58: {
                c = '*';
                break;
            }
            case 59: {
                c = ',';
                break;
            }
            case 60: {
                c = '-';
                break;
            }
            case 61: {
                c = '.';
                break;
            }
            case 62: {
                c = '/';
                break;
            }
            default: {
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + subSet);
            }
        }
        return new DecodedChar(position + 6, c);
    }

    private DecodedChar decodeMixedChar(int position) throws DecodeException {
        char c;
        int subSet = readBits(position, 5);
        if (subSet == 15) {
            return new DecodedChar(position + 5, '$');
        }
        if (subSet >= 5 && subSet < 15) {
            return new DecodedChar(position + 5, (char)(subSet + 48 - 5));
        }
        subSet = readBits(position, 7);
        if (subSet >= 64 && subSet < 90) {
            return new DecodedChar(position + 7, (char)(subSet + 1));
        }
        if (subSet >= 90 && subSet < 116) {
            return new DecodedChar(position + 7, (char)(subSet + 7));
        }
        subSet = readBits(position, 8);
        switch (subSet) {
            case 232: {
                c = '!';
                break;
            }
            case 233: {
                c = '\"';
                break;
            }
            case 234: {
                c = '%';
                break;
            }
            case 235: {
                c = '&';
                break;
            }
            case 236: {
                c = '\'';
                break;
            }
            case 237: {
                c = '(';
                break;
            }
            case 238: {
                c = ')';
                break;
            }
            case 239: {
                c = '*';
                break;
            }
            case 240: {
                c = '+';
                break;
            }
            case 241: {
                c = ',';
                break;
            }
            case 242: {
                c = '-';
                break;
            }
            case 243: {
                c = '.';
                break;
            }
            case 244: {
                c = '/';
                break;
            }
            case 245: {
                c = ':';
                break;
            }
            case 246: {
                c = ';';
                break;
            }
            case 247: {
                c = '<';
                break;
            }
            case 248: {
                c = '=';
                break;
            }
            case 249: {
                c = '>';
                break;
            }
            case 250: {
                c = '?';
                break;
            }
            case 251: {
                c = '_';
                break;
            }
            case 252: {
                c = ' ';
                break;
            }
            default: {
                throw DecodeException.create();
            }
        }
        return new DecodedChar(position + 8, c);
    }

    private boolean isLatchToDigits(int position) {
        if (position + 3 > this.bits.size()) {
            return false;
        }
        for (int i = position; i < (position + 3); i++) {
            if (!this.bits.get(i))
                continue;
            return false;
        }
        return true;
    }

    private boolean isUpperLowerLatch(int position) {
        if (position + 1 > this.bits.size()) {
            return false;
        }
        for (int i = 0; i < 5 && i + position < this.bits.size(); i++) {
            if (i == 2) {
                if (this.bits.get(position + 2))
                    continue;
                return false;
            }
            if (!this.bits.get(position + i))
                continue;
            return false;
        }
        return true;
    }

    private boolean isLatchToUpper(int position) {
        if (position + 1 > this.bits.size()) {
            return false;
        }
        for (int i = 0; i < 4 && i + position < this.bits.size(); i++) {
            if (!this.bits.get(position + i))
                continue;
            return false;
        }
        return true;
    }

    private boolean isUpperChar(int position) {
        if (position + 5 > this.bits.size()) {
            return false;
        }
        int subSet = readBits(position, 5);
        if (subSet >= 5 && subSet < 16) {
            return true;
        }
        if (position + 6 > this.bits.size()) {
            return false;
        }
        subSet = readBits(position, 6);
        return subSet >= 16 && subSet < 63;
    }

    private boolean isLowerChar(int position) {
        if (position + 5 > this.bits.size()) {
            return false;
        }
        int subSet = readBits(position, 5);
        if (subSet >= 5 && subSet < 16) {
            return true;
        }
        if (position + 7 > this.bits.size()) {
            return false;
        }
        subSet = readBits(position, 7);
        if (subSet >= 64 && subSet < 116) {
            return true;
        }
        if (position + 8 > this.bits.size()) {
            return false;
        }
        subSet = readBits(position, 8);
        return subSet >= 232 && subSet < 253;
    }

    private boolean isDigitPair(int position) {
        if (position + 7 > this.bits.size()) {
            return position + 4 <= this.bits.size();
        }
        for (int i = position; i < position + 3; i++) {
            if (!this.bits.get(i))
                continue;
            return true;
        }
        return this.bits.get(position + 3);
    }

    private BlockResult readDigitPair(int position) throws DecodeException {
        if (position + 7 > this.bits.size()) {
            int size = readBits(position, 4);
            if (size == 0) {
                return new BlockResult(this.bits.size(), 10, 10);
            }
            return new BlockResult(this.bits.size(), size - 1, 10);
        }
        int block = readBits(position, 7) - 8;
        return new BlockResult(position + 7, block / 11, block % 11);
    }

    private SegmentStep decodeUpper() {
        while (this.isUpperChar(this.state.getPosition())) {
            DecodedChar decodedChar = this.decodeAlphaChar(this.state.getPosition());
            this.state.setPosition(decodedChar.getNewPosition());
            if (decodedChar.isEnd()) {
                SegmentResult segmentResult = new SegmentResult(this.state.getPosition(), this.result.toString());
                return new SegmentStep(segmentResult, true);
            }
            this.result.append(decodedChar.getChar());
        }
        if (this.isLatchToDigits(this.state.getPosition())) {
            this.state.skip(3);
            this.state.switchToDigits();
        } else if (this.isUpperLowerLatch(this.state.getPosition())) {
            if (this.state.getPosition() + 5 < this.bits.size()) {
                this.state.skip(5);
            } else {
                this.state.setPosition(this.bits.size());
            }
            this.state.switchToLower();
        }
        return new SegmentStep(false);
    }

    private SegmentStep decodeLower() throws DecodeException {
        while (this.isLowerChar(this.state.getPosition())) {
            DecodedChar decodedChar = this.decodeMixedChar(this.state.getPosition());
            this.state.setPosition(decodedChar.getNewPosition());
            if (decodedChar.isEnd()) {
                SegmentResult segmentResult = new SegmentResult(this.state.getPosition(), this.result.toString());
                return new SegmentStep(segmentResult, true);
            }
            this.result.append(decodedChar.getChar());
        }
        if (this.isLatchToDigits(this.state.getPosition())) {
            this.state.skip(3);
            this.state.switchToDigits();
        } else if (this.isUpperLowerLatch(this.state.getPosition())) {
            if (this.state.getPosition() + 5 < this.bits.size()) {
                this.state.skip(5);
            } else {
                this.state.setPosition(this.bits.size());
            }
            this.state.switchToUpper();
        }
        return new SegmentStep(false);
    }

    private SegmentStep decodeDigit() throws DecodeException {
        SegmentResult segmentResult;
        while (this.isDigitPair(this.state.getPosition())) {
            BlockResult blockResult = this.readDigitPair(this.state.getPosition());
            this.state.setPosition(blockResult.getNewPosition());
            if (blockResult.isEnd()) {
                segmentResult = blockResult.endsAfterFirst() ? new SegmentResult(this.state.getPosition(), this.result.toString()) : new SegmentResult(this.state.getPosition(), this.result.toString(), blockResult.getSecond());
                return new SegmentStep(segmentResult, true);
            }
            this.result.append(blockResult.getFirst());
            if (blockResult.endsAfterFirst()) {
                segmentResult = new SegmentResult(this.state.getPosition(), this.result.toString());
                return new SegmentStep(segmentResult, true);
            }
            this.result.append(blockResult.getSecond());
        }
        if (this.isLatchToUpper(this.state.getPosition())) {
            this.state.switchToUpper();
            this.state.skip(4);
        }
        return new SegmentStep(false);
    }

    private SegmentResult decodeSegment() throws DecodeException {
        SegmentStep segmentStep;
        while (true) {
            boolean done;
            int initialPosition = this.state.getPosition();
            if (this.state.isUpperMode()) {
                segmentStep = this.decodeUpper();
                done = segmentStep.isDone();
            } else if (this.state.isLowerMode()) {
                segmentStep = this.decodeLower();
                done = segmentStep.isDone();
            } else {
                segmentStep = this.decodeDigit();
                done = segmentStep.isDone();
            }
            // Stop once a segment is finished or no bits were consumed
            if (initialPosition == this.state.getPosition() || done)
                break;
        }
        return segmentStep.getSegment();
    }

    String decode(StringBuilder resultBuffer, int position) throws DecodeException, FieldParseException {
        String remainingDigit = null;
        while (true) {
            SegmentResult segment = this.decodeSegmentFrom(position, remainingDigit);
            String text = FieldParser.parseFields(segment.getText());
            if (text != null) {
                resultBuffer.append(text);
            }
            remainingDigit = segment.hasRemainingDigit() ? String.valueOf(segment.getRemainingDigit()) : null;
            if (position == segment.getPosition()) break;
            position = segment.getPosition();
        }
        return resultBuffer.toString();
    }

    SegmentResult decodeSegmentFrom(int position, String remainingDigit) throws DecodeException {
        this.result.setLength(0);
        if (remainingDigit != null) {
            this.result.append(remainingDigit);
        }
        this.state.setPosition(position);
        SegmentResult segment = this.decodeSegment();
        if (segment != null && segment.hasRemainingDigit()) {
            return new SegmentResult(this.state.getPosition(), this.result.toString(), segment.getRemainingDigit());
        }
        return new SegmentResult(this.state.getPosition(), this.result.toString());
    }

    int readBits(int position, int bitCount) {
        return BitStreamDecoder.readBitsAt(this.bits, position, bitCount);
    }
}
