/*
 * Holder interface that reads and replaces one untyped value.
 */
package app.state;

public interface MutableValue {
    void setValue(Object value);
    Object getValue();
}
