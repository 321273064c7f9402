/*
 * Empty generic marker interface; MapRegistry implements it for data listeners.
 */
package app.ble.registry;

public interface Registry<T>{
}
