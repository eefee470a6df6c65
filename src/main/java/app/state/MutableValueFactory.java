package app.state;

public abstract class MutableValueFactory {
    private static final wa.b_2 NONE = new wa.b_2("NONE");
    private static final wa.b_2 PENDING = new wa.b_2("PENDING");

    /**
     * A null initial value is stored as va.c_2.a, as setValue(null) does, so getValue returns
     * null.
     */
    public static final MutableValue createState(final Object value) {
        if (value == null) {
            return new MutableValueImpl(va.c_2.a);
        }
        return new MutableValueImpl(value);
    }
}
