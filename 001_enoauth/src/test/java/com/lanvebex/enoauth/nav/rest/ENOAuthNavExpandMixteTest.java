/*
 * Checks ENOAuthNavExpandMixte, which answers expands from an index copy of the data and reads an
 * object from the database when it changed after that copy, and also checks the PGP output of the
 * two v2 response wrappers. Tests change the shared Store to make objects stale, then read titles,
 * cestamp values and paths from the answer through NavAnswers. Store is reset after each test so
 * these changes do not leak. DB is an expand body left open for extra keys, and CV is a batch
 * expand of depth 2 from C01.
 */
package com.lanvebex.enoauth.nav.rest;

import static com.lanvebex.enoauth.TestRequests.body;
import static com.lanvebex.enoauth.TestRequests.json;
import static com.lanvebex.enoauth.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.enoauth.nav.services.ENOAuthNavResponseWrapperCVExpandV2;
import com.lanvebex.enoauth.nav.services.ENOAuthNavResponseWrapperv2;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.ComponentId;
import standin.InstanceId;
import standin.Store;

class ENOAuthNavExpandMixteTest {

	static final String C01 = "C0000000000000000000000000000001", C02 = "C0000000000000000000000000000002", C03 = "C0000000000000000000000000000003",
			E01 = "E0000000000000000000000000000001", E02 = "E0000000000000000000000000000002", E03 = "E0000000000000000000000000000003";

	/**
	 * Left without its closing brace, so callers append select_pgp or format and then close it.
	 */
	static final String DB = "{'label':'db','expand_iter':'1','root_path_physicalid':[['" + C01 + "']],'select_bo':['title'],'select_rel':['title']";

	static final String CV = "{'batch':{'expands':[{'label':'cv','root':{'physical_id':'" + C01 + "'},'depth':2}]},"
			+ "'outputs':{'select_object':['title'],'select_relation':['title'],'select_pgp':['Show']}}";

	/**
	 * Tests change the shared store, so it is rebuilt after each one.
	 */
	@AfterEach
	void reset() {
		Store.reset();
	}

	/** Changes the store after the index copy was taken: C02 by a write (new stamp), C03 by a lock, C01 without a new stamp. */
	static void changeAfterLoad() {
		Store store = Store.get();
		store.component(C02).attributes.put("title", "Frame v2");
		store.component(C02).stamp = Store.newStamp();
		store.component(C03).attributes.put("title", "Wheel v2");
		store.component(C03).locker = "jdoe";
		store.component(C01).attributes.put("title", "Bike v2");
	}

	@Test
	void mixedExpandTakesChangedObjectsFromDatabase() {
		changeAfterLoad();
		JsonObject answer = json(new ENOAuthNavExpandMixte().expand(request(Map.of()), body(DB + ",'select_pgp':['Show']}")));
		Map<String, Map<String, String>> objects = NavAnswers.objects(answer);
		// C01 changed without a new stamp, so it still comes from the index with its old title and
		// its index cestamp.
		assertEquals("Bike", objects.get(C01).get("title"));
		assertEquals("s-c01", objects.get(C01).get("cestamp"));
		assertEquals("Frame v2", objects.get(C02).get("title"));
		// Objects read from the database carry no cestamp, as C02 shows.
		assertFalse(objects.get(C02).containsKey("cestamp"));
		assertEquals("Wheel v2", objects.get(C03).get("title"));
		// Show values follow the same source: C02 gets one from the database read, while C01,
		// taken from the index, has none.
		assertEquals("true", objects.get(C02).get("bo.PGPShowExtension.V_PGP_Show"));
		assertFalse(objects.get(C01).containsKey("bo.PGPShowExtension.V_PGP_Show"));
		assertEquals(C01, objects.get(E01).get("from"));
	}

	@Test
	void progressiveExpandMergesIndexAndDatabase() {
		// C03 is changed here without a lock or new stamp, so it stays taken from the index; C02
		// with a new stamp comes from the database.
		Store.get().component(C02).attributes.put("title", "Frame v2");
		Store.get().component(C02).stamp = Store.newStamp();
		Store.get().component(C03).attributes.put("title", "Wheel v2");
		JsonObject answer = json(new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()),
				body("{'cv':" + CV + ",'db':" + DB + ",'format':'entity_relation_occurrence'}}")));
		Map<String, Map<String, String>> objects = NavAnswers.objects(answer);
		assertEquals("Frame v2", objects.get(C02).get("title"));
		assertEquals("Wheel", objects.get(C03).get("title"));
		assertEquals("s-e02", objects.get(E02).get("cestamp"));
		// The first path runs from the root through E01 to C02, and the first pgp_show path starts
		// the same way.
		assertEquals(List.of(C01, E01, C02), NavAnswers.paths(answer).get(0));
		JsonObject pgp = NavAnswers.entries(answer, "pgp_output").get(0);
		assertEquals(List.of(C01, E01, C02), pgp.getJsonArray("pgp_show").getJsonArray(0).getValuesAs(JsonString::getString).subList(0, 3));
		// Without a cv part the DB body is answered from the database alone, so C03 shows its new
		// title and no paths come back.
		JsonObject bare = json(new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()), body(DB + "}")));
		assertEquals("Wheel v2", NavAnswers.objects(bare).get(C03).get("title"));
		assertTrue(NavAnswers.paths(bare).isEmpty());
	}

	@Test
	void badProgressiveRequestsAreRefused() {
		Response response = new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()),
				body("{'cv':" + CV + ",'db':{'root_path_physicalid':[['" + C01 + "']],'select_bo':['title']}}"));
		assertEquals(400, response.getStatus());
		assertEquals(1, json(response).getInt("error_code"));
		// E04 and C04 do not follow C01 in the stored structure, so this root path is refused with
		// code 2.
		String notChild = "['" + C01 + "','E0000000000000000000000000000004','C0000000000000000000000000000004']";
		response = new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()),
				body("{'label':'db','expand_iter':'0','root_path_physicalid':[" + notChild + "],'select_bo':['title'],'static_mapping':true}"));
		assertEquals(400, response.getStatus());
		assertEquals(2, json(response).getInt("error_code"));
	}

	@Test
	void progressiveExpandThroughFilterKeepsStaticMappingOff() {
		// An unlimited expand from a three-node root path through a configuration filter, with
		// static mapping off, must still answer the root's attributes.
		JsonObject answer = json(new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()), body("{'label':'db','expand_iter':'-1',"
				+ "'root_path_physicalid':[['" + C01 + "','" + E01 + "','" + C02 + "']],'select_bo':['title'],'select_rel':['title'],"
				+ "'config_filter':'F0000000000000000000000000000001','configCompiledForm':'PhysicalId','static_mapping':false}")));
		assertEquals("Bike", NavAnswers.objects(answer).get(C01).get("title"));
	}

	/** Every PGP setter of both wrappers: each entry of a path with show, color and opacity but no inheritance keeps the whole path. */
	@Test
	void pgpOutputKeepsPathOfEveryEntry() throws Exception {
		List<String> path = List.of(C01, E01, C02, E02, C03);
		// The LinkedHashMap keeps show, color and opacity in insertion order.
		Map<String, String> pgp = new LinkedHashMap<>(Map.of("PGPShowExtension.V_PGP_Show", "true"));
		pgp.put("PGPColorExtension.V_PGP_ColorRGB", "1,2,3");
		pgp.put("PGPOpacityExtension.V_PGP_Opacity", "128");
		ENOAuthNavResponseWrapperv2 v2 = new ENOAuthNavResponseWrapperv2(), v2Merged = new ENOAuthNavResponseWrapperv2();
		ENOAuthNavResponseWrapperCVExpandV2 cv = new ENOAuthNavResponseWrapperCVExpandV2(), cvMerged = new ENOAuthNavResponseWrapperCVExpandV2();
		// Each wrapper kind is filled once by the one-argument setter and once by the two-argument
		// one with a null second argument.
		v2.setPGPOccurrences(Map.of(path, pgp));
		v2Merged.setPGPOccurrences(Map.of(path, pgp), null);
		cv.setPGPOccurrences(Map.of(path, pgp));
		cvMerged.setPGPOccurrences(Map.of(path, pgp), null);
		for (String answer : List.of(v2.getResults(), v2Merged.getResults(), cv.getResults(), cvMerged.getResults())) {
			JsonObject output = NavAnswers.entries(Json.createReader(new StringReader(answer)).readObject(), "pgp_output").get(0);
			// Show entries are bare path arrays, while color and opacity entries are objects
			// holding a path key.
			assertEquals(path, output.getJsonArray("pgp_show").getJsonArray(0).getValuesAs(JsonString::getString));
			for (String category : List.of("pgp_color", "pgp_opacity")) {
				assertEquals(path, output.getJsonArray(category).getJsonObject(0).getJsonArray("path").getValuesAs(JsonString::getString));
				assertFalse(output.getJsonArray(category).getJsonObject(0).containsKey("inheritance"));
			}
		}
	}

	/** Progressive answer built without index data: nodes lacking DB attributes are still written; a node missing from the index answer fails the call. */
	@Test
	void progressiveStructureWithoutAttributes() throws Exception {
		List<List<IENOXObjectId>> paths = List.of(List.of(new ComponentId(C01), new InstanceId(E01), new ComponentId(C02)));
		ENOAuthNavResponseWrapperCVExpandV2 wrapper = new ENOAuthNavResponseWrapperCVExpandV2();
		// With null as third argument the wrapper writes the structure from the paths alone.
		wrapper.setStructureAttributes(paths, new HashMap<>(), null, List.of());
		List<JsonValue> results = Json.createReader(new StringReader(wrapper.getResults())).readObject().getJsonArray("results");
		assertEquals(3, results.size());
		// Three results come back, one per node, and the third holds C02 under to.
		assertEquals(C02, results.get(2).asJsonObject().getString("to"));
		// The same paths with an empty map as third argument make the call throw.
		assertThrows(Exception.class, () -> new ENOAuthNavResponseWrapperCVExpandV2().setStructureAttributes(paths, new HashMap<>(), new HashMap<>(), List.of()));
	}
}
