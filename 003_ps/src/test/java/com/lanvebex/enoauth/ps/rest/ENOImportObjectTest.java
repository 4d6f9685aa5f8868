/*
 * Checks that importing an item creates a component with its attributes, files and maturity, and
 * that the import source decides the maturity and collaborative space or refuses the import
 * outright. Results are read back from the Store, which is reset before each test.
 */
package com.lanvebex.enoauth.ps.rest;

import static com.lanvebex.enoauth.ps.PsRequests.body;
import static com.lanvebex.enoauth.ps.PsRequests.json;
import static com.lanvebex.enoauth.ps.PsRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class ENOImportObjectTest {

	/**
	 * One Component item with an authoring file, a visualization file and one STEP derived output,
	 * in the quote form body() accepts.
	 */
	private static final String ITEM = "{'attributes':{'title':'Washer M4','description':'Flat washer','importid':'TB-WASHER-M4','importstamp':'st-1','type':'Component',"
			+ "'AuthoringFile':{'filename':'washer.ipt','MD5':'aa11','streamCorelationId':'s1'},"
			+ "'VisualizationFile':{'filename':'washer.cgr','MD5':'bb22','streamCorelationId':'s2'},"
			+ "'DerivedOutput':[{'filename':'washer.stp','MD5':'cc33','streamCorelationId':'s3','format':'STEP'}]}}";

	@BeforeEach
	void reset() {
		Store.reset();
	}

	private static Response importFrom(String source) {
		return new ENOImportObject().importObject(null,
				body("{'importsource':'" + source + "','receiptAuth':'RA1','receiptDO':'RD1','items':[" + ITEM + "]}"));
	}

	@Test
	void importCreatesChecksInPromotesAndMovesTheComponent() {
		// The source is sent as toolbox, yet the stored import source and the later lookup both
		// use Toolbox.
		Response response = importFrom("toolbox");
		assertEquals(200, response.getStatus());
		JsonObject result = json(response).getJsonArray("results").getJsonObject(0);
		assertEquals("TB-WASHER-M4", result.getString("importid"));
		Store.Component c = Store.get().component(result.getString("id"));
		assertEquals(List.of("VPMReference", "Washer M4", "Flat washer", "st-1", "TB-WASHER-M4", "Toolbox", "RELEASED", "Standard Parts", "jdoe"),
				List.of(c.type, c.attributes.get("title"), c.attributes.get("description"), c.attributes.get("importStamp"), c.importId,
						c.importSource, c.maturity, c.collabSpace, c.owner));
		// Each stream reads as name, MD5, kind, format, receipt; the authoring and visualization
		// files get RA1 and an empty format, the derived output RD1 and STEP. Sorting makes stream
		// order irrelevant.
		assertEquals(List.of("washer.cgr bb22 Visu  RA1/s2", "washer.ipt aa11 Authoring  RA1/s1", "washer.stp cc33 Derived STEP RD1/s3"),
				c.streams.stream().map(s -> s.name + " " + s.md5 + " " + s.kind + " " + s.format + " " + s.receipt).sorted().collect(Collectors.toList()));
		// The new component must be findable by its import id under the stored source.
		Response found = new ENOFindObject().findobject(request(Map.of("importid", "TB-WASHER-M4", "importsource", "Toolbox"), null), null);
		assertEquals(c.id, found.getEntity());
	}

	@Test
	void targetOfTheSourceDecidesMaturityAndAccess() {
		Store.Component c = Store.get().component(json(importFrom("PartSupply")).getJsonArray("results").getJsonObject(0).getString("id"));
		assertEquals(List.of("IN_WORK", "Common Space"), List.of(c.maturity, c.collabSpace));
		int components = Store.get().data.components.size();
		// ContentCenter is refused with 400, and the component count taken just before shows that
		// nothing was added.
		Response refused = importFrom("ContentCenter");
		assertEquals(400, refused.getStatus());
		assertEquals("User does not have access to selected Target Space : Restricted Space", json(refused).getString("error_description"));
		assertEquals(components, Store.get().data.components.size());
	}
}
