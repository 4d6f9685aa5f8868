package com.lanvebex.enoauth;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

/** What the web server hands the resources: a request, a body, and the JSON of the answer. */
public final class TestRequests {

	private TestRequests() {
	}

	/** A request whose only answers are the given parameters; every other call gives null. */
	public static HttpServletRequest request(Map<String, String> parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(TestRequests.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get((String) args[0]) : null);
	}

	/** The same, which is also its own session and servlet context: getRealPath(p) gives webappRoot + p. */
	public static HttpServletRequest request(Map<String, String> parameters, Path webappRoot) {
		return (HttpServletRequest) Proxy.newProxyInstance(TestRequests.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class, HttpSession.class, ServletContext.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getParameter" -> parameters.get((String) args[0]);
				case "getSession", "getServletContext" -> proxy;
				case "getRealPath" -> webappRoot + (String) args[0];
				default -> null;
				});
	}

	public static InputStream body(String json) {
		return new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	public static JsonObject json(Response response) {
		Object entity = response.getEntity();
		return entity instanceof JsonObject ? (JsonObject) entity : Json.createReader(new java.io.StringReader(entity.toString())).readObject();
	}
}
