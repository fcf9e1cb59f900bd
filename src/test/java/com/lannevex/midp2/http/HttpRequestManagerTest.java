/*
 * Starts a loopback HTTP server on a free port before each test and stops it after. The server
 * records the method, query, Content-Type and body of the last request in `seen`, and its handler
 * always replies "hello". Blocking tests check the returned body directly. Callback tests wait on
 * a latch that the callback counts down, then read `response` and `seen`.
 */
package com.lannevex.midp2.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs each job of the shared manager against a loopback HTTP server.
 */
public class HttpRequestManagerTest {

	private final HttpRequestManager manager = HttpRequestManager.getInstance();
	/**
	 * A one-slot array lets the anonymous callback store the body it gets, since a captured local
	 * must stay final.
	 */
	private final String[] response = new String[1];
	/**
	 * JUnit builds a new instance per test, so each test gets a fresh latch waiting for one
	 * callback.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String seen;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into `base`.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The \A delimiter makes next() return the whole body as one token; an empty body
				// has no token, hence the hasNext check.
				Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				// For example, a GET to /get?a=1 with no body gives "GET a=1 null ": getFirst
				// yields null for the absent header, and an empty body leaves a trailing space.
				seen = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
						+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + (body.hasNext() ? body.next() : "");
				byte[] reply = "hello".getBytes("UTF-8");
				// A length of 0 sends the body chunked, with no Content-Length header.
				exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/chunked") ? 0 : reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void requestGetReturnsBody() throws Exception {
		assertEquals("hello", manager.requestGet(base + "/get?a=1"));
		assertEquals("GET a=1 null ", seen);
	}

	@Test
	public void requestPostSendsTextAndReturnsBody() throws Exception {
		assertEquals("hello", manager.requestPost(base + "/post", "posted text"));
		assertEquals("POST null text/plain posted text", seen);
	}

	@Test
	public void requestGetDrivenByCommandActionCallsGetCallback() throws Exception {
		manager.requestGetDrivenByCommandAction(base + "/get?b=2", new RequestActionAdapter() {
			public void requestActionGet(String text) {
				response[0] = text;
				done.countDown();
			}
		});
		assertCalledBack("GET b=2 null ");
	}

	@Test
	public void requestPostDrivenByCommandActionCallsPostCallback() throws Exception {
		manager.requestPostDrivenByCommandAction(base + "/post", "async text", new RequestActionAdapter() {
			public void requestActionPost(String text) {
				response[0] = text;
				done.countDown();
			}
		});
		assertCalledBack("POST null text/plain async text");
	}

	/**
	 * Waits for the callback, then checks the body it got and the request the server saw.
	 */
	private void assertCalledBack(String request) throws InterruptedException {
		// Fails instead of hanging if no callback arrives within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("hello", response[0]);
		assertEquals(request, seen);
	}

	@Test
	public void requestGetReadsBodyWithoutContentLength() throws Exception {
		// The /chunked path sends no Content-Length, so the body must be read to end of stream.
		assertEquals("hello", manager.requestGet(base + "/chunked"));
	}

	@Test
	public void requestsDrivenByCommandActionPassNullWhenTheyFail() throws Exception {
		final CountDownLatch failed = new CountDownLatch(2);
		RequestAction action = new RequestAction() {
			public void requestActionPost(String text) {
				if (text == null) {
					failed.countDown();
				}
			}
			public void requestActionGet(String text) {
				if (text == null) {
					failed.countDown();
				}
			}
		};
		// With the server stopped, both requests fail to connect; the count of two passes only if
		// each callback receives null.
		server.stop(0);
		manager.requestGetDrivenByCommandAction(base + "/get", action);
		manager.requestPostDrivenByCommandAction(base + "/post", "lost", action);
		assertTrue(failed.await(10, TimeUnit.SECONDS));
	}
}
