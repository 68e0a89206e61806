package com.pelvaro.authentication.web;

/**
 * A page parameter that is to be destroyed if the session
 * authentication state is destroyed while its page is current or still queued.
 */
public interface DestroyableParameter {
	/**
	 * Destroy this parameter, releasing whatever it holds.
	 */
	void destroy();
}
