/*
 * Listener interface with a single no-argument notification, onCardReady.
 */
package app.smartcard;

public interface CardCallback {

	public void onCardReady();
}
