package com.lanvebex.enoauth.edit.rest;

import static com.lanvebex.enoauth.TestRequests.body;
import static com.lanvebex.enoauth.TestRequests.json;
import static com.lanvebex.enoauth.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ENOAuthEditProdToPartTest {

	private static Response call(String json) {
		return new ENOAuthEditProdToPart().prodToPart(request(Map.of()), body(json));
	}

	@Test
	void missingInputsAreInvalidInput() {
		for (String json : new String[] { "{}", "{'physicalid':['C0000000000000000000000000000010'],'select_predicate':[]}",
				"{'physicalid':[],'template':'','authoring_format':'NX','select_predicate':[]}" }) {
			Response response = call(json);
			assertEquals(400, response.getStatus());
			assertEquals(1, json(response).getInt("error_code"), json);
		}
	}
}
