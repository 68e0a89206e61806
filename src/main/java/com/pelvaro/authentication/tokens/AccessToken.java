package com.pelvaro.authentication.tokens;

/**
 * The token granted to a user once the last authentication step
 * is performed.  It is handed in by the caller and destroyed along
 * with the session authentication state that holds it.
 */
public interface AccessToken {
	/**
	 * Destroy this token, releasing whatever it holds.
	 */
	void destroy();
}
