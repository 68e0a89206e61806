package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;

import java.util.LinkedList;

/**
 * The state of the authentication session associated
 * with a particular web browser.
 *
 */
final class SessionAuthenticationState {
	/**
	 * Holds only the pages after the current one; the current page is kept apart in currentPage,
	 * so the initial page is never in this list.
	 */
	private LinkedList queue;
        private QueueEntry currentPage;
	private boolean sslRequired;
	private String authenticatedPage;
	private String pageExtension;
	private boolean destroyed;
	private String initialURL;
        private String authId;
        private AccessToken accessToken;

        /**
	 * Construct the authentication state.
	 * @param sslRequired true if all pages in the authentication are to be flagged
	 *   as only passable over an SSL (HTTPS) connection.
	 * @param authenticatedPage the page, sans extension, to display once the
	 *   last authentication step is performed.
	 * @param pageExtension the extension on all the pages in the authentication
	 *   (essentially everything after the dot: "jsp", "jspx", "asp", etc...)
	 * @param initialPage the page, sans extension, to display as the first
	 *   authentication step.
	 */
	SessionAuthenticationState(boolean sslRequired,
					  String authenticatedPage,
					  String pageExtension,
                                          String initialPage) {
		// The initial page starts as current with no parameters, and the list of later pages
		// starts empty.
		this.queue = new LinkedList();
		this.currentPage = new QueueEntry(initialPage,null);
		this.sslRequired = sslRequired;
		this.authenticatedPage = authenticatedPage;
		this.pageExtension = pageExtension;
		destroyed = false;
		initialURL = null;
		authId = null;
		accessToken = null;
	}

        /**
	 * Add the passed in page to the head of the authentication sequence
	 * and pass the parameter as the parameters for this page, or null
	 * if no parameters are to be passed.
	 */
	synchronized void addPageToQueueHead(String pageName,
					    Object parameters) {
		assertNotDestroyed();
		if (isAuthenticated()) {
		    throw new IllegalStateException("Already authenticated");
		}
		// Head means this page becomes the next one shown after the current page. The current page
		// itself is not replaced.
		queue.addFirst(new QueueEntry(pageName,parameters));
	}

        /**
	 * Add the passed in page to the tail of the authentication sequence
	 * and pass the parameter as the parameters for this page, or null
	 * if no parameters are to be passed.
	 */
	synchronized void addPageToQueueTail(String pageName,
					    Object parameters) {
		assertNotDestroyed();
		if (isAuthenticated()) {
		    throw new IllegalStateException("Already authenticated");
		}
		queue.addLast(new QueueEntry(pageName,parameters));
	}

	/**
	 * Get any parameters that are to be passed to the current page.
	 * If there are no parameters for the current page this method will
	 * return null.  Otherwise it returns the parameters (or the single
	 * parameter if there is only one, etc...).
	 */
	synchronized Object getParameters() {
		assertNotDestroyed();
		if (currentPage == null) {
		    throw new IllegalStateException ("No current page");
		}
		return currentPage.getParameters();
	}

	/**
	 * Get the current page for this authentication sequence, with the
	 * page extension appended.  Once authenticated, this is the
	 * authenticated page.
	 */
	synchronized String getCurrentPage() {
		assertNotDestroyed();
		// Checked before currentPage because authentication leaves currentPage null. For example,
		// "welcome" with extension "jsp" gives "welcome.jsp".
		if (isAuthenticated()) {
		    return new StringBuffer().append(authenticatedPage).
			append(".").append(pageExtension).toString();
		}

		if (currentPage == null) {
		    throw new IllegalStateException("No current page");
		}
		return new StringBuffer().append(currentPage.getPageName()).
		    append(".").append(pageExtension).toString();
	}

        /**
	 * Move to the next page in the authentication sequence.
	 * Once all of the pages have been gone through, the queue and the
	 * current page are set to null.
	 */
	synchronized void pageCompleted() {
	    assertNotDestroyed();
	    // A null queue marks a finished sequence, so further calls do nothing.
	    if (queue == null) {
		return;
	    }
	    // Each call promotes the head of the list to current. Once the list is empty, both queue
	    // and current page become null.
	    if (queue.size() > 0)
		currentPage = (QueueEntry) queue.removeFirst();
	    else {
		//No pages remain in the sequence
                queue = null;
		currentPage = null;
	    }
	}

	synchronized String getAuthId() {
	    assertNotDestroyed();
	    return authId;
	}

	synchronized AccessToken getAccessToken() {
	    assertNotDestroyed();
	    return accessToken;
	}

	/**
	 * Both values must be set. setAuthenticated rejects nulls, so they become non-null together.
	 */
	synchronized boolean isAuthenticated() {
	    assertNotDestroyed();
	    return (authId != null) &&
		(accessToken != null);
	}

        synchronized void setAuthenticated(String authId,
		                      AccessToken accessToken) {
	    assertNotDestroyed();
	    if (isAuthenticated()) {
		throw new IllegalStateException("User is already authenticated");
    	    }
            // Only the page with nothing queued after it, the last step, may complete
            // authentication.
            if ((queue.isEmpty()) == false) {
		throw new IllegalStateException("Authenticated called from a page that is not the last authentication step.");
	    }
	    if ((authId == null) || (accessToken == null)) {
		throw new IllegalStateException("Cannot have null parameter");
	    }
	    // Set before pageCompleted so that isAuthenticated is already true when currentPage
	    // becomes null.
	    this.authId = authId;
	    this.accessToken = accessToken;
	    pageCompleted();   //Clears the (empty) queue and the current page.
	}

	synchronized boolean getSSLRequired() {
	    assertNotDestroyed();
	    return sslRequired;
	}

	/**
	 *  Destroy the session authentication state, destroying the access token
	 *  and any destroyable parameters of the current page or still queued.
	 */
	synchronized void destroy() {
	    // A second destroy() throws rather than doing nothing.
	    assertNotDestroyed();
	    destroyed = true;
	    authId = null;
	    if (accessToken != null) {
		accessToken.destroy();
		accessToken = null;
	    } 

	    // The current page goes back to the head of the list, so its parameters are destroyed with
	    // the queued ones. For an Object[], each element that is a DestroyableParameter is destroyed,
	    // one level deep.
	    if (currentPage != null) {
		queue.addFirst(currentPage);
	    }
	    while ((queue != null) && (!(queue.isEmpty()))) {
		    Object parameters = ((QueueEntry)queue.removeFirst()).parameters;
		    if (parameters instanceof DestroyableParameter) {
			    ((DestroyableParameter)parameters).destroy();		
		    }
		    if (parameters instanceof Object[]) {
			    Object[] ary = (Object[])parameters;
			    for (int i=0; i<ary.length; i++) {
				    if (ary[i] instanceof DestroyableParameter) {
					    ((DestroyableParameter)ary[i]).destroy();
				    }
			    }
		    }
	    }
	    queue = null;
	    currentPage = null;
	    authenticatedPage = null;
	    pageExtension = null;
	    initialURL = null;
	}

	/**
	 * Set the initial URL to return to after authentication is completed.
	 * this url can be null.
	 */
	synchronized void setInitialURL(String initialURL) {
            assertNotDestroyed();
	    this.initialURL = initialURL;
	}

	/**
	 * Return the URL to place the user on after authentication is completed.
	 */
	synchronized String getInitialURL() {
	    assertNotDestroyed();
	    return initialURL;
	}

	/**
	 * Every non-private method calls this first, so any use after destroy() throws
	 * IllegalStateException.
	 */
	private void assertNotDestroyed() {
	    if (destroyed) {
		throw new IllegalStateException("destroy() has been called on this object");
	    }
	}

	private static class QueueEntry {
		private String pageName;
		private Object parameters;
		public QueueEntry(String pageName, Object parameters) {
		    this.pageName = pageName;
		    this.parameters = parameters;
		}
		public String getPageName() {
		    return pageName;
		}	
		public Object getParameters() {
		    return parameters;
		}

		public String toString() {
		    return pageName;
		}
	}
}
