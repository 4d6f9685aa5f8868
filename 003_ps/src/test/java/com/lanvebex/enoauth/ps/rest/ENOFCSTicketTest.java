/*
 * Checks that the check-in ticket resource answers one ticket covering all requested types, and
 * refuses a request whose type is unknown or empty or whose file number is zero.
 */
package com.lanvebex.enoauth.ps.rest;

import static com.lanvebex.enoauth.ps.PsRequests.body;
import static com.lanvebex.enoauth.ps.PsRequests.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ENOFCSTicketTest {

	@Test
	void ticketCoversTheRequestedTypes() {
		Response response = new ENOFCSTicket().getCheckinTicket(null,
				body("[{'type':'Component','filenumber':'2'},{'type':'DerivedOutput','filenumber':'1'}]"));
		assertEquals(200, response.getStatus());
		List<JsonObject> results = json(response).getJsonArray("results").getValuesAs(JsonObject.class);
		assertEquals(1, results.size());
		assertTrue(results.get(0).getString("ticketurl").endsWith("/fcs/checkin"));
		assertTrue(!results.get(0).getString("ticket").isEmpty());
		// Compared as sets, so the order of the types in the answer does not matter.
		assertEquals(Set.of("Component", "DerivedOutput"),
				results.get(0).getJsonArray("types").getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toSet()));
	}

	@Test
	void unknownEmptyOrUncountedTypeIsRefused() {
		// Each refusal is checked by status 400 and, where given, a fragment of its message text.
		Response unknown = new ENOFCSTicket().getCheckinTicket(null, body("[{'type':'Bogus','filenumber':'1'}]"));
		assertEquals(400, unknown.getStatus());
		assertTrue(unknown.getEntity().toString().contains("One of the type is not supported"));
		Response empty = new ENOFCSTicket().getCheckinTicket(null, body("[{'type':'','filenumber':'1'}]"));
		assertEquals(400, empty.getStatus());
		assertTrue(empty.getEntity().toString().contains("type is null or empty"));
		// A known type with filenumber 0 is refused too; only the status is checked here.
		assertEquals(400, new ENOFCSTicket().getCheckinTicket(null, body("[{'type':'Component','filenumber':'0'}]")).getStatus());
	}
}
