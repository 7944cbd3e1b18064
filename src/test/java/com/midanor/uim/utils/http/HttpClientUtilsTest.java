/*
 * Runs an echoing loopback server for the whole class and calls each HttpClientUtils helper
 * against it. Each call checks the status, the success flag, and the body or errMsg, and one test
 * checks that debug logging masks JSON secrets. Responses are compared as one space-separated
 * line, so each missing part shows as null and an empty body leaves a trailing space.
 */
package com.midanor.uim.utils.http;

import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpClientUtilsTest {
	
	private static HttpServer server;
	
	private static String url;

	/**
	 * The server answers with what it received: method, query, content type, X-Token header and
	 * body; the path /fail answers 500.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
					+ " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + exchange.getRequestHeaders().getFirst("X-Token")
					+ " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8");
			byte[] bytes = echo.getBytes("UTF-8");
			// Any path other than /fail returns 200.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The URL has no trailing slash; the start-up log is expected to show url + "/".
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}
	
	private static void assertOk(String expected, HttpResult<String> result) {
		assertEquals(200, result.getCode());
		assertTrue(result.isSuccess());
		assertEquals(expected, result.getData());
	}

	@Test
	void eachHelperReachesServer() throws Exception {
		// The '&' in the value must arrive encoded as %26 rather than splitting the query.
		Map<String, String> params = Collections.singletonMap("q", "a&b");
		
		// GET sends no body, hence the trailing space.
		assertOk("GET q=a%26b null null ", HttpClientUtils.doGet(url, params));
		// doPost sends the string as a JSON body with a UTF-8 charset, alongside the query.
		assertOk("POST q=a%26b application/json; charset=UTF-8 null {\"k\":1}",
				HttpClientUtils.doPost(url, params, "{\"k\":1}", 1000));
		assertOk("PUT q=a%26b null null ", HttpClientUtils.doPut(url, params));
		assertOk("DELETE q=a%26b null null ", HttpClientUtils.doDelete(url, params));
		// The map here is sent as request headers, and no query is added.
		assertOk("POST null application/json; charset=UTF-8 t1 {}",
				HttpClientUtils.doJsonPost(url, Collections.singletonMap("X-Token", "t1"), "{}"));
	}

	/**
	 * Binds a free port and closes it at once, so nothing is listening there when the URL is used.
	 */
	private static String closedUrl() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	@Test
	void failuresAreReported() throws Exception {
		HttpResult<String> result = HttpClientUtils.doGet(url + "/fail", null);
		assertEquals(500, result.getCode());
		assertFalse(result.isSuccess());
		// On a non-200 status the body goes into errMsg.
		assertEquals("GET null null null ", result.getErrMsg());

		// A refused connection must still report failure with a message.
		result = HttpClientUtils.doGet(closedUrl(), null);
		assertFalse(result.isSuccess());
		assertNotNull(result.getErrMsg());
	}

	@Test
	void debugLogMasksJsonBody() throws Exception {
		StringWriter log = new StringWriter();
		Logger.getLogger(HttpClientUtils.class).addAppender(new WriterAppender(new SimpleLayout(), log));

		HttpClientUtils.doPost(url, null, "{\"password\":\"abc\"}", 1000);
		HttpClientUtils.doPut(closedUrl(), null, "{\"password\":\"abc\"}", 1000);
		assertTrue(log.toString().contains("Start to POST url: " + url + "/, request body: {\"password\":******}"));
		assertTrue(log.toString().contains("Failed to PUT url: "));
		// The plain value must appear in neither the start log nor the failure log.
		assertFalse(log.toString().contains("abc"));
	}
}
