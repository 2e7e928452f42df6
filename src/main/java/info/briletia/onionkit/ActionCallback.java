/*
 * Declares a callback interface whose single method takes no arguments and returns nothing.
 */
package info.briletia.onionkit;

public interface ActionCallback {
	public void call();
}
