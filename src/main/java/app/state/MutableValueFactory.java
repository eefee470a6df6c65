package app.state;

import kotlinx.coroutines.flow.internal.NullSurrogateKt;
import kotlinx.coroutines.internal.Symbol;

public abstract class MutableValueFactory {
    private static final Symbol NONE = new Symbol("NONE");
    private static final Symbol PENDING = new Symbol("PENDING");

    /**
     * A null initial value is stored as NullSurrogateKt.NULL, as setValue(null) does, so getValue returns
     * null.
     */
    public static final MutableValue createState(final Object value) {
        if (value == null) {
            return new MutableValueImpl(NullSurrogateKt.NULL);
        }
        return new MutableValueImpl(value);
    }
}
