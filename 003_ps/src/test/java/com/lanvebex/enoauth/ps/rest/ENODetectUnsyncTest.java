/*
 * Checks which instances and references the unsync detection resource reports as synchronized, for
 * v1 and v2 calls, and that unequal instance and child lists are refused. The Store is reset
 * before each test because one test changes it through ENOSynchronizeObject, and the expected
 * answers depend on its contents.
 */
package com.lanvebex.enoauth.ps.rest;

import static com.lanvebex.enoauth.ps.PsRequests.body;
import static com.lanvebex.enoauth.ps.PsRequests.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class ENODetectUnsyncTest {

	private static final String E = "E00000000000000000000000000000", C = "C00000000000000000000000000000";
	private static final String REFERENCES = "'references':['" + C + "20','" + C + "21','" + C + "02']";

	@BeforeEach
	void reset() {
		Store.reset();
	}

	@Test
	void instancesHeldUnderThatParentWithThatChildAreSynchronized() {
		// Instance and child ids pair by index; only E04 with C04 and E08 with C20 are expected
		// back, so the same children paired with E05 or E99 do not count.
		Response response = new ENODetectUnsync().detectunsync(null, body("{'instances':[{'parentid':'" + C + "02','instanceids':['" + E + "04','" + E
				+ "05','" + E + "08','" + E + "99'],'childids':['" + C + "04','" + C + "04','" + C + "20','" + C + "20']}]}"));
		assertEquals(200, response.getStatus());
		assertEquals("{\"instances\":[\"" + E + "04\",\"" + E + "08\"]}", response.getEntity());
	}

	@Test
	void mismatchedIdsAreRefused() {
		// One instance id against no child ids; the v2 call gets the same fragment with a
		// cadformat added.
		String mismatched = "'instances':[{'parentid':'" + C + "02','instanceids':['" + E + "04'],'childids':[]}]";
		for (Response response : new Response[] { new ENODetectUnsync().detectunsync(null, body("{" + mismatched + "}")),
				new ENODetectUnsync().detectunsyncV2(null, body("{'cadformat':'INVENTOR'," + mismatched + "}")) }) {
			assertEquals(400, response.getStatus());
			assertTrue(json(response).getString("error_message").endsWith("instanceids and childids must hold the same number of ids."));
		}
	}

	@Test
	void referencesOfThatCadFormatMarkedSynchronized() {
		// Before any change, only C20 of the three references is reported.
		assertEquals("{\"references\":[\"" + C + "20\"]}",
				new ENODetectUnsync().detectunsyncV2(null, body("{'cadformat':'INVENTOR'," + REFERENCES + "}")).getEntity());
		assertEquals(200, new ENOSynchronizeObject().synchronizeObjects(null, body("{'references':['" + C + "21']}")).getStatus());
		// Once C21 is synchronized it joins C20; this request carries an instances list, so the
		// answer carries an empty one too, which the first request without one did not get.
		assertEquals("{\"instances\":[],\"references\":[\"" + C + "20\",\"" + C + "21\"]}",
				new ENODetectUnsync().detectunsyncV2(null, body("{'cadformat':'INVENTOR','instances':[]," + REFERENCES + "}")).getEntity());
		// Under cadformat NX none of these references count.
		assertEquals("{\"references\":[]}", new ENODetectUnsync().detectunsyncV2(null, body("{'cadformat':'NX'," + REFERENCES + "}")).getEntity());
	}
}
