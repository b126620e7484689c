/*
 * General change callback that carries an untyped data object.
 */
package io.cynodex.app.api;

public interface IOnChangeListener {
    public void onChange(Object data);
}
