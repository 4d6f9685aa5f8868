package com.lanvebex.enoauth.ps.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ENOFCSTicketTest {

	@Test
	void unknownTypeIsRefused() {
		Response response = new ENOFCSTicket().getCheckinTicket(null,
				new ByteArrayInputStream("[{\"type\":\"Bogus\",\"filenumber\":\"1\"}]".getBytes(StandardCharsets.UTF_8)));
		assertEquals(400, response.getStatus());
		assertTrue(response.getEntity().toString().contains("One of the type is not supported"));
	}
}
