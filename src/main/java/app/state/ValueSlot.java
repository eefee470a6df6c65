/*
 * Satisfies the shared-flow slot contract with no state. allocateLocked always accepts the slot,
 * and freeLocked returns an empty array, so no suspended collector is ever resumed on release.
 */
package app.state;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot;

/**
 * A collector's slot in a MutableValueImpl. Nothing collects a MutableValue in this app, so no
 * slot is ever allocated; the slot holds no state of its own.
 */
final class ValueSlot extends AbstractSharedFlowSlot<MutableValueImpl> {
    @Override
    public boolean allocateLocked(MutableValueImpl flow) {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Continuation<Unit>[] freeLocked(MutableValueImpl flow) {
        return new Continuation[0];
    }
}
