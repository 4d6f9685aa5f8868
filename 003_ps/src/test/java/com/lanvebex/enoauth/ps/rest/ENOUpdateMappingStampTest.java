/*
 * Checks that the mapping stamp resource writes the given cestamp into each mapping table for the
 * listed instances, and refuses a request without a cestamp.
 */
package com.lanvebex.enoauth.ps.rest;

import static com.lanvebex.enoauth.ps.PsRequests.body;
import static com.lanvebex.enoauth.ps.PsRequests.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class ENOUpdateMappingStampTest {

	private static final String E = "E00000000000000000000000000000";

	@BeforeEach
	void reset() {
		Store.reset();
	}

	@Test
	void eachTableGetsTheGivenStampForItsInstances() {
		// The Java \\n puts a backslash-n into the JSON text, which the parser reads as a newline,
		// so the first table holds two lines.
		Response response = new ENOUpdateMappingStamp().updatemappingstamp(null, body("{'cestamp':'ce-1','mappings':["
				+ "{'correlationid':'m1','mappingdata':'" + E + "01=old\\n" + E + "99=kept','instances':[{'instanceids':['" + E + "01']},{'instanceids':['" + E + "02']}]},"
				+ "{'correlationid':'m2','mappingdata':'','instances':[{'instanceids':['" + E + "08']}]}]}"));
		assertEquals(200, response.getStatus());
		List<JsonObject> mappings = json(response).getJsonArray("mappings").getValuesAs(JsonObject.class);
		// E01 keeps its line with the new stamp, E99 stays as it was and E02 is appended; the
		// empty table gives just the one line, with no leading newline.
		assertEquals(List.of("m1", E + "01=ce-1\n" + E + "99=kept\n" + E + "02=ce-1", "m2", E + "08=ce-1"),
				List.of(mappings.get(0).getString("correlationid"), mappings.get(0).getString("mappingdata"), mappings.get(1).getString("correlationid"),
						mappings.get(1).getString("mappingdata")));
	}

	@Test
	void missingCestampIsRefused() {
		// Refused even though the mappings list is empty.
		assertEquals(400, new ENOUpdateMappingStamp().updatemappingstamp(null, body("{'mappings':[]}")).getStatus());
	}
}
