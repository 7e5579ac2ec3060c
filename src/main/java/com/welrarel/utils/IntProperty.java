package com.welrarel.utils;

import android.util.Property;

/**
 * <p>
 * An {@code IntProperty} specifies that the property being animated should be
 * int values, and provides a calling mechanism to circumvent the boxing
 * and unboxing associated with the set() and get() methods. This can be useful in
 * some common situations when the operations are frequent and hopes of
 * achieving the maximum performance possible is paramount.
 *
 * @param <T> The class on which the property is declared.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

    /**
     * A type-specific variant of {@link #set(Object, Object)} that is faster when dealing
     * with fields of type {@code int}.
     */
    public abstract void setValue(T object, int value);

    /**
     * Sets the value of the property with name {@code name} on {@code object} to
     * {@code value}.
     *
     * @param object the object that is being manipulated
     * @param value The value that the object is set to, inside a container
     * @throws ClassCastException if the class type of {@code value} does not
     * match the type of the property
     */
    @Override
    public final void set(T object, Integer value) {
        // if value == null, auto-unboxing will throw a NullPointerException
        setValue(object, value);
    }

    /**
     * Creates an int property with the given name.
     *
     * @param propertyName The exact name of the property that this Property abstraction represents
     */
    public IntProperty(String propertyName) {
        // Fixes the value type to Integer, so subclasses supply only the property name and
        // setValue. set() unboxes into setValue, so callers that use setValue directly avoid
        // boxing on every frequent update.
        super(Integer.class, propertyName);
    }

}
