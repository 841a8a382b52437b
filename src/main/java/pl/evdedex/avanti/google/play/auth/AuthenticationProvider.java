/*
 * Lets other code check the signed-in state, watch it change and sign out without depending on the
 * entitlement implementation that the module binds to it.
 */
package pl.evdedex.avanti.google.play.auth;

import pl.evdedex.avanti.google.play.signal.Signal;

/**
 * Who the user is signed in as; the changed signal carries the new signed-in state.
 */
public interface AuthenticationProvider {

	public Signal<Boolean> getAuthenticationChangedSignal();

	public boolean isAuthenticated();

	public void logout();
}
