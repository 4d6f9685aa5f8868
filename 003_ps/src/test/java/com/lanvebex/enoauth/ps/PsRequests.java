package com.lanvebex.enoauth.ps;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** What the web server hands the resources: a request (parameters, a session), a body, and the JSON of the answer. */
public final class PsRequests {

	private PsRequests() {
	}

	/** A request whose only answers are the given parameters and the given session; every other call gives null. */
	public static HttpServletRequest request(Map<String, String> parameters, HttpSession session) {
		return (HttpServletRequest) Proxy.newProxyInstance(PsRequests.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get((String) args[0])
						: method.getName().equals("getSession") ? session : null);
	}

	/** A session that keeps its attributes. */
	public static HttpSession session() {
		Map<String, Object> attributes = new HashMap<>();
		return (HttpSession) Proxy.newProxyInstance(PsRequests.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") ? attributes.get((String) args[0])
						: method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
	}

	/** The JSON text, with ' for ". */
	public static InputStream body(String json) {
		return new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	public static JsonObject json(Response response) {
		return Json.createReader(new StringReader(response.getEntity().toString())).readObject();
	}
}
