package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;

/**
 * An example that plays the part of a web front end signing in
 * one browser, printing each step.
 */
public class SignInExample {
	/**
	 * The caller's own token, as a sign-in service would hand it out.
	 */
	private static class ExampleToken implements AccessToken {
		public void destroy() {
			System.out.println("Access token destroyed");
		}
	}

	/**
	 * The caller's own page parameter, say a one-time code sent to the user.
	 */
	private static class OneTimeCode implements DestroyableParameter {
		private String code;
		OneTimeCode(String code) {
			this.code = code;
		}
		public void destroy() {
			code = null;
		}
		public String toString() {
			return "code " + code;
		}
	}

	public static void main(String[] args) {
		SessionAuthenticationState state =
			new SessionAuthenticationState(true, "welcome", "jsp", "login");
		state.setInitialURL("/account/orders");
		state.addPageToQueueTail("verify", new OneTimeCode("482913"));
		state.addPageToQueueHead("password", null);
		System.out.println("SSL required: " + state.getSSLRequired());
		while (true) {
			String page = state.getCurrentPage();
			System.out.println("Page " + page + ", parameters " + state.getParameters());
			if (page.equals("verify.jsp")) {
				break;   //The last step, where the user is signed in.
			}
			state.pageCompleted();
		}
		state.setAuthenticated("alice", new ExampleToken());
		System.out.println("Signed in as " + state.getAuthId()
				   + ", showing " + state.getCurrentPage());
		System.out.println("Returning to " + state.getInitialURL());
		state.destroy();
	}
}
