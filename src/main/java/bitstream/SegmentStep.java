/*
 * Immutable pair of a finished segment and a done flag, with the segment null when the
 * two-argument form isn't used.
 */
package bitstream;

/**
 * The outcome of one decoding pass: done, with the finished segment, or not yet.
 */
final class SegmentStep {
    private final SegmentResult segment;
    private final boolean done;

    SegmentStep(SegmentResult segment, boolean done) {
        this.segment = segment;
        this.done = done;
    }

    SegmentStep(boolean done) {
        this(null, done);
    }

    SegmentResult getSegment() {
        return segment;
    }

    boolean isDone() {
        return done;
    }
}
