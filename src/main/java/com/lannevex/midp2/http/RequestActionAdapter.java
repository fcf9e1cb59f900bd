/*
 * Empty callbacks, so a subclass overrides only the one it needs.
 */
package com.lannevex.midp2.http;

public class RequestActionAdapter implements RequestAction {
	public void requestActionPost(String response) {}
	public void requestActionGet(String response) {}
}
