/*
 * Checks the lookup of an imported object by its import id and import source, against the contents
 * of the Store reset before each test.
 */
package com.lanvebex.enoauth.ps.rest;

import static com.lanvebex.enoauth.ps.PsRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class ENOFindObjectTest {

	@BeforeEach
	void reset() {
		Store.reset();
	}

	private static Response find(String importId, String importSource) {
		// Both values go in as request parameters; there is no session and no body.
		return new ENOFindObject().findobject(request(Map.of("importid", importId, "importsource", importSource), null), null);
	}

	@Test
	void importedObjectIsFoundByImportIdAndSource() {
		Response response = find("PS-SCREW-M4", "PartSupply");
		assertEquals(200, response.getStatus());
		assertEquals("C0000000000000000000000000000020", response.getEntity());
	}

	@Test
	void unknownIdOrOtherSourceIsNotFound() {
		// A lookup fails unless id and source both match: a known id under another source is
		// refused like an unknown id.
		for (Response response : new Response[] { find("PS-BOLT-M9", "PartSupply"), find("PS-SCREW-M4", "Toolbox") }) {
			assertEquals(400, response.getStatus());
			assertTrue(response.getEntity().toString().contains("Object not found"));
		}
	}
}
