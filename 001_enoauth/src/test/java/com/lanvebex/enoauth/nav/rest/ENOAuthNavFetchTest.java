package com.lanvebex.enoauth.nav.rest;

import static com.lanvebex.enoauth.TestRequests.body;
import static com.lanvebex.enoauth.TestRequests.json;
import static com.lanvebex.enoauth.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ENOAuthNavFetchTest {

	@Test
	void missingPhysicalIdIsInvalidInput() {
		Response response = new ENOAuthNavFetch().fetch(request(Map.of()), body("{}"));
		JsonObject answer = json(response);
		assertEquals(400, response.getStatus());
		assertEquals(1, answer.getInt("error_code"));
		assertEquals("Missing input parameter physicalid", answer.getString("error_description"));
	}
}
