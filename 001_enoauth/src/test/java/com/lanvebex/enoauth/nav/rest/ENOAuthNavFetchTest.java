/*
 * Tests the fetch endpoint: which requested attributes, files and show values come back per
 * object, how missing or unknown input is refused, and that attribute sorting in the shared
 * ENOAuthNavAttributesManager stays per thread.
 */
package com.lanvebex.enoauth.nav.rest;

import com.lanvebex.enoauth.nav.services.ENOAuthNavAttributesManager;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;

import static com.lanvebex.enoauth.TestRequests.body;
import static com.lanvebex.enoauth.TestRequests.json;
import static com.lanvebex.enoauth.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ENOAuthNavFetchTest {

	static final String BIKE = "C0000000000000000000000000000001", TEMPLATE = "C0000000000000000000000000000018";

	static JsonObject fetch(String query) {
		return json(new ENOAuthNavFetch().fetch(request(Map.of()), body(query)));
	}

	@Test
	void fetchAnswersRequestedAttributesFilesAndShow() {
		// The bike answers the show value and the template does not, while select_file gives the
		// template's cgr file name.
		Map<String, Map<String, String>> objects = NavAnswers.objects(fetch("{'physicalid':['" + BIKE + "','" + TEMPLATE + "'],"
				+ "'select_predicate':['title','status','ownerName','owner','modified','inspectionDates','keywords','organization','cadMaster','frameSize','supplierCode'],"
				+ "'types':['BikeAssembly'],'select_file':['cgr'],'select_pgp':['Show']}"));
		Map<String, String> bike = objects.get(BIKE);
		assertEquals("Bike", bike.get("title"));
		assertEquals("VPLM_SMB_Definition.IN_WORK", bike.get("status"));
		assertEquals("Jane Doe", bike.get("ownerName"));
		assertEquals("JDO", bike.get("owner"));
		assertEquals("2026-11-02T09:30:00Z", bike.get("modified"));
		// Multi-valued attributes come back as one JSON array written as text.
		assertEquals("[\"2026-10-01T08:00:00Z\",\"2026-11-01T08:00:00Z\"]", bike.get("inspectionDates"));
		assertEquals("[\"bike\",\"city\"]", bike.get("keywords"));
		assertEquals("Company Name", bike.get("organization"));
		// The bike answers the default CAD master value, the same one prod-to-part uses when
		// cad_origin is absent.
		assertEquals(ENOAuthNavDeclaration.DEFAULT_CADMASTER_VALUE, bike.get("cadMaster"));
		// frameSize and supplierCode are answered by name in the same map as the other attributes.
		assertEquals("54", bike.get("frameSize"));
		assertEquals("SUP-001", bike.get("supplierCode"));
		assertEquals("true", bike.get("bo.PGPShowExtension.V_PGP_Show"));
		assertEquals("PartTemplate.cgr", objects.get(TEMPLATE).get("cgr"));
		assertFalse(objects.get(TEMPLATE).containsKey("bo.PGPShowExtension.V_PGP_Show"));
	}

	@Test
	void missingOrUnknownInputIsRefused() {
		Response response = new ENOAuthNavFetch().fetch(request(Map.of()), body("{}"));
		JsonObject answer = json(response);
		assertEquals(400, response.getStatus());
		assertEquals(1, answer.getInt("error_code"));
		// physicalid is checked first, so an empty body names that key.
		assertEquals("Missing input parameter physicalid", answer.getString("error_description"));
		assertEquals("Missing input parameter select_predicate", fetch("{'physicalid':['" + BIKE + "']}").getString("error_description"));
		// One unknown id fails the whole call with a message naming it, even though the other id
		// exists.
		response = new ENOAuthNavFetch().fetch(request(Map.of()), body("{'physicalid':['" + BIKE + "','CXX'],'select_predicate':['title']}"));
		assertEquals(400, response.getStatus());
		assertEquals("Object not found: CXX", json(response).getString("error_description"));
	}

	@Test
	void attributeSortsOfConcurrentRequestsStayApart() throws InterruptedException {
		ENOAuthNavAttributesManager manager = ENOAuthNavAttributesManager.getInstance();
		// Sorting on this thread and then on another must leave this thread's core set as it was:
		// sort results are kept per thread, so concurrent requests do not mix their attribute
		// lists.
		manager.sortAttributes(null, List.of("title"), null, null, null);
		Thread other = new Thread(() -> ENOAuthNavAttributesManager.getInstance().sortAttributes(null, List.of("revision"), null, null, null));
		other.start();
		other.join();
		assertEquals(Set.of("title"), manager.getCoreAttrSet());
	}
}
