/*
 * Unit tests pin down how SessionAuthenticationState walks a queue of sign-in pages, when it
 * accepts authentication, and what destroy releases. Each test builds a fresh state, drives it
 * with addPageToQueueHead, addPageToQueueTail and pageCompleted, and checks the current page, its
 * parameters or an IllegalStateException at each step. Page names come back with the extension
 * appended, so "login" is expected as "login.jsp".
 */
package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;

import org.junit.Test;

import static org.junit.Assert.*;

public class SessionAuthenticationStateTest {
	/**
	 * A token or parameter that records whether it has been destroyed.
	 */
	private static class Destroyable implements AccessToken, DestroyableParameter {
		/**
		 * Set by destroy, so assertions can tell whether the state released this object.
		 */
		boolean destroyed;
		public void destroy() {
			destroyed = true;
		}
	}

	/**
	 * SSL required, "welcome" shown after sign-in, "jsp" as the extension and "login" as the first
	 * current page.
	 */
	private static SessionAuthenticationState newState() {
		return new SessionAuthenticationState(true, "welcome", "jsp", "login");
	}

	@Test
	public void walksPagesInOrder() {
		SessionAuthenticationState state = newState();
		assertEquals("login.jsp", state.getCurrentPage());
		assertNull(state.getParameters());
		state.addPageToQueueTail("password", "p1");
		state.addPageToQueueTail("question", null);
		// The head insert lands right after the current login page, so the order becomes login,
		// captcha, password, question.
		state.addPageToQueueHead("captcha", "p2");
		assertEquals("login.jsp", state.getCurrentPage());
		state.pageCompleted();
		assertEquals("captcha.jsp", state.getCurrentPage());
		assertEquals("p2", state.getParameters());
		state.pageCompleted();
		assertEquals("password.jsp", state.getCurrentPage());
		assertEquals("p1", state.getParameters());
		state.pageCompleted();
		assertEquals("question.jsp", state.getCurrentPage());
		state.pageCompleted();
		try {
			state.getCurrentPage();
			fail("no current page after the last one");
		} catch (IllegalStateException e) {
		}
		try {
			state.getParameters();
			fail("no parameters after the last page");
		} catch (IllegalStateException e) {
		}
		// Completing a page past the end must not throw, and it does not sign the user in.
		state.pageCompleted();
		assertFalse(state.isAuthenticated());
	}

	@Test
	public void authenticatesOnLastStep() {
		SessionAuthenticationState state = newState();
		state.addPageToQueueTail("password", null);
		// Moves to the password page, which is now the last step, so setAuthenticated is allowed.
		state.pageCompleted();
		Destroyable token = new Destroyable();
		state.setAuthenticated("alice", token);
		assertTrue(state.isAuthenticated());
		assertEquals("alice", state.getAuthId());
		assertSame(token, state.getAccessToken());
		// After sign-in the current page switches to the constructor's welcome name plus the
		// extension.
		assertEquals("welcome.jsp", state.getCurrentPage());
	}

	@Test
	public void refusesAuthenticationOutOfTurn() {
		SessionAuthenticationState state = newState();
		state.addPageToQueueTail("password", null);
		try {
			state.setAuthenticated("alice", new Destroyable());
			fail("pages still queued");
		} catch (IllegalStateException e) {
		}
		state.pageCompleted();
		try {
			state.setAuthenticated(null, new Destroyable());
			fail("null id");
		} catch (IllegalStateException e) {
		}
		try {
			state.setAuthenticated("alice", null);
			fail("null token");
		} catch (IllegalStateException e) {
		}
		// The three refused calls above must leave the state unauthenticated.
		assertFalse(state.isAuthenticated());
		state.setAuthenticated("alice", new Destroyable());
		try {
			state.setAuthenticated("bob", new Destroyable());
			fail("already authenticated");
		} catch (IllegalStateException e) {
		}
		// The refused second sign-in keeps the first identity.
		assertEquals("alice", state.getAuthId());
		try {
			state.addPageToQueueHead("more", null);
			fail("page added at the head after sign-in");
		} catch (IllegalStateException e) {
		}
		try {
			state.addPageToQueueTail("more", null);
			fail("page added at the tail after sign-in");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void keepsInitialURL() {
		SessionAuthenticationState state = newState();
		assertNull(state.getInitialURL());
		state.setInitialURL("https://example.com/account");
		assertEquals("https://example.com/account", state.getInitialURL());
	}

	@Test
	public void keepsSSLRequired() {
		assertTrue(newState().getSSLRequired());
		assertFalse(new SessionAuthenticationState(false, "welcome", "jsp", "login").getSSLRequired());
	}

	@Test
	public void destroyReleasesTokenAndQueuedParameters() {
		SessionAuthenticationState state = newState();
		Destroyable token = new Destroyable();
		// With no queued pages the login page is itself the last step, so sign-in is allowed at
		// once.
		state.setAuthenticated("alice", token);
		state.destroy();
		assertTrue(token.destroyed);

		state = newState();
		Destroyable direct = new Destroyable();
		Destroyable inArray = new Destroyable();
		state.addPageToQueueTail("password", direct);
		// For an Object array parameter, each DestroyableParameter element is destroyed, while
		// plain strings are left alone.
		state.addPageToQueueTail("question", new Object[] {"plain", inArray});
		state.addPageToQueueTail("other", "plain");
		Destroyable current = new Destroyable();
		state.addPageToQueueHead("code", current);
		// "code" becomes current, so destroy must reach both the current page's parameter and
		// those still queued.
		state.pageCompleted();
		state.destroy();
		assertTrue(current.destroyed);
		assertTrue(direct.destroyed);
		assertTrue(inArray.destroyed);
		try {
			state.getCurrentPage();
			fail("used after destroy");
		} catch (IllegalStateException e) {
		}
		try {
			state.destroy();
			fail("destroyed twice");
		} catch (IllegalStateException e) {
		}
	}
}
