package app.state;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.internal.AbstractSharedFlow;
import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot;
import kotlinx.coroutines.flow.internal.NullSurrogateKt;

/**
 * null is stored as NullSurrogateKt.NULL so _state never holds null; getValue maps it back.
 */
final class MutableValueImpl extends AbstractSharedFlow<ValueSlot> implements MutableValue {
    private static final AtomicReferenceFieldUpdater STATE_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(MutableValueImpl.class, Object.class, "_state");

    private volatile Object _state;
    /**
     * Even while no update runs, odd while one does; read and written only under this lock.
     */
    private int updateCount; // version number

    public MutableValueImpl(final Object initialState) {
        this._state = initialState;
    }

    /**
     * With expect null the set is unconditional. Returns true when the state already equals
     * update. Only the caller that makes the count odd runs the loop; others add 2 and return.
     */
    private boolean compareAndSet(final Object expect, final Object update) {
        int curUpdateCount;
        AbstractSharedFlowSlot[] curSequence;
        synchronized (this) {
            final Object curState = STATE_UPDATER.get(this);
            if (expect != null && !Intrinsics.areEqual(curState, expect)) {
                return false; // CAS support
            }
            if (Intrinsics.areEqual(curState, update)) {
                return true; // Don't do anything if value is not changing, but CAS -> true
            }
            // Set the new state
            STATE_UPDATER.set(this, update);
            // Odd count: another update is already in progress
            curUpdateCount = updateCount;
            // For example, 5 becomes 7, so the running loop sees a change and goes round again.
            if ((curUpdateCount & 1) != 0) {
                updateCount = curUpdateCount + 2; // Increment version count by 2, keep it odd
                return true;
            }
            // Make curUpdateCount odd
            curUpdateCount++;
            updateCount = curUpdateCount;
            curSequence = getSlots();
        }
        while (true) {
            final ValueSlot[] slots = (ValueSlot[]) curSequence;
            if (slots != null) {
                for (final ValueSlot slot : slots) {
                }
            }
            synchronized (this) {
                final int current = updateCount;
                if (current == curUpdateCount) { // nothing changed, we are done
                    updateCount = curUpdateCount + 1; // make it even
                    return true; // done
                }
                // The count moved on meanwhile: take the new sequence and check again
                curSequence = getSlots();
                // For example, the loop started at 5 and finds 7: it rescans, then finishes by
                // setting 8.
                curUpdateCount = current;
            }
        }
    }

    @Override
    protected ValueSlot createSlot() {
        return new ValueSlot();
    }

    @Override
    protected ValueSlot[] createSlotArray(int size) {
        return new ValueSlot[size];
    }

    @Override
    public Object getValue() {
        Object state = STATE_UPDATER.get(this);

        return state == NullSurrogateKt.NULL ? null : state;
    }

    @Override
    public void setValue(final Object value) {
        // setValue passes expect null, so it never fails.
        final Object newState = value == null ? NullSurrogateKt.NULL : value;
        compareAndSet(null, newState);
    }
}
