package com.lannevex.midp2.http.example;

import com.lannevex.midp2.http.HttpRequestManager;

/**
 * Sends a GET to the URL given, or a POST of the text given after it, and prints the response body.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		HttpRequestManager manager = HttpRequestManager.getInstance();
		System.out.println(args.length > 1 ? manager.requestPost(args[0], args[1]) : manager.requestGet(args[0]));
	}
}
