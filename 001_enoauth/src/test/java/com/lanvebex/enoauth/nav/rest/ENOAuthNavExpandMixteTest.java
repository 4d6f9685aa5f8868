package com.lanvebex.enoauth.nav.rest;

import static com.lanvebex.enoauth.TestRequests.body;
import static com.lanvebex.enoauth.TestRequests.json;
import static com.lanvebex.enoauth.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class ENOAuthNavExpandMixteTest {

	static final String C01 = "C0000000000000000000000000000001", C02 = "C0000000000000000000000000000002", C03 = "C0000000000000000000000000000003",
			E01 = "E0000000000000000000000000000001", E02 = "E0000000000000000000000000000002", E03 = "E0000000000000000000000000000003";

	static final String DB = "{'label':'db','expand_iter':'1','root_path_physicalid':[['" + C01 + "']],'select_bo':['title'],'select_rel':['title']";

	static final String CV = "{'batch':{'expands':[{'label':'cv','root':{'physical_id':'" + C01 + "'},'depth':2}]},"
			+ "'outputs':{'select_object':['title'],'select_relation':['title'],'select_pgp':['Show']}}";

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
		assertEquals("Bike", objects.get(C01).get("title"));
		assertEquals("s-c01", objects.get(C01).get("cestamp"));
		assertEquals("Frame v2", objects.get(C02).get("title"));
		assertFalse(objects.get(C02).containsKey("cestamp"));
		assertEquals("Wheel v2", objects.get(C03).get("title"));
		assertEquals("true", objects.get(C02).get("bo.PGPShowExtension.V_PGP_Show"));
		assertFalse(objects.get(C01).containsKey("bo.PGPShowExtension.V_PGP_Show"));
		assertEquals(C01, objects.get(E01).get("from"));
	}

	@Test
	void progressiveExpandMergesIndexAndDatabase() {
		Store.get().component(C02).attributes.put("title", "Frame v2");
		Store.get().component(C02).stamp = Store.newStamp();
		Store.get().component(C03).attributes.put("title", "Wheel v2");
		JsonObject answer = json(new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()),
				body("{'cv':" + CV + ",'db':" + DB + ",'format':'entity_relation_occurrence'}}")));
		Map<String, Map<String, String>> objects = NavAnswers.objects(answer);
		assertEquals("Frame v2", objects.get(C02).get("title"));
		assertEquals("Wheel", objects.get(C03).get("title"));
		assertEquals("s-e02", objects.get(E02).get("cestamp"));
		assertEquals(List.of(C01, E01, C02), NavAnswers.paths(answer).get(0));
		JsonObject pgp = NavAnswers.entries(answer, "pgp_output").get(0);
		assertEquals(List.of(C01, E01, C02), pgp.getJsonArray("pgp_show").getJsonArray(0).getValuesAs(JsonString::getString).subList(0, 3));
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
		String notChild = "['" + C01 + "','E0000000000000000000000000000004','C0000000000000000000000000000004']";
		response = new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()),
				body("{'label':'db','expand_iter':'0','root_path_physicalid':[" + notChild + "],'select_bo':['title'],'static_mapping':true}"));
		assertEquals(400, response.getStatus());
		assertEquals(2, json(response).getInt("error_code"));
	}

	@Test
	void progressiveExpandThroughFilterKeepsStaticMappingOff() {
		JsonObject answer = json(new ENOAuthNavExpandMixte().progressiveExpandV2(request(Map.of()), body("{'label':'db','expand_iter':'-1',"
				+ "'root_path_physicalid':[['" + C01 + "','" + E01 + "','" + C02 + "']],'select_bo':['title'],'select_rel':['title'],"
				+ "'config_filter':'F0000000000000000000000000000001','configCompiledForm':'PhysicalId','static_mapping':false}")));
		assertEquals("Bike", NavAnswers.objects(answer).get(C01).get("title"));
	}
}
