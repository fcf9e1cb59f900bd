package com.lannevex.midp2.http;

/**
 * Receives the response body, or null when the request failed, from the background thread
 * started by the request methods.
 */
public interface RequestAction {
	public void requestActionPost(String response);
	public void requestActionGet(String response);
}
