/*
 * Drives the prod-to-part endpoint end to end against the shared Store, which is reset before each
 * test, and a temporary web root whose ups folder holds one PartTemplate file per extension.
 * convert sends a full body that selects title, revision and cadMaster. parts unpacks the answer
 * into one attribute map per created part, and streams reads each stored file of a component back
 * through its receipt. The tests cover refused input, named and pid templates, refused conversions
 * that must leave the store unchanged, and the family format.
 */
package com.lanvebex.enoauth.edit.rest;

import static com.lanvebex.enoauth.TestRequests.body;
import static com.lanvebex.enoauth.TestRequests.json;
import static com.lanvebex.enoauth.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Store;

class ENOAuthEditProdToPartTest {

	/** The target format that ENOAuthEditServices gives families. */
	private static final String FAMILY_FORMAT = "SOLIDWORKS";

	/**
	 * Served as the webapp root: request(parameters, web) makes getRealPath resolve against it, so
	 * named template files are read from here.
	 */
	@TempDir
	Path web;

	@BeforeEach
	void templates() throws Exception {
		Store.reset();
		Path ups = Files.createDirectories(web.resolve("WEB-INF/resources/ups"));
		// Each file's content is its extension plus " template", so a stream's text shows which
		// file was copied.
		for (String extension : new String[] { "prt", "sldprt", "cgr" }) {
			Files.writeString(ups.resolve("PartTemplate." + extension), extension + " template");
		}
	}

	/**
	 * Uses the proxy without a webapp root; only the missing-input test calls it.
	 */
	private static Response call(String json) {
		return new ENOAuthEditProdToPart().prodToPart(request(Map.of()), body(json));
	}

	private Response convert(String ids, String template, String format) {
		return new ENOAuthEditProdToPart().prodToPart(request(Map.of(), web), body("{'physicalid':[" + ids + "],'template':'" + template
				+ "','authoring_format':'" + format + "','select_predicate':['title','revision','cadMaster']}"));
	}

	/** Each answered part's attributes, by name. */
	private static List<Map<String, String>> parts(Response response) {
		// Any non-200 answer fails here, with its JSON shown as the message.
		assertEquals(200, response.getStatus(), () -> json(response).toString());
		List<Map<String, String>> parts = new ArrayList<>();
		for (JsonValue result : json(response).getJsonArray("results")) {
			Map<String, String> attributes = new TreeMap<>();
			for (JsonObject attribute : result.asJsonObject().getJsonArray("attributes").getValuesAs(JsonObject.class)) {
				attributes.put(attribute.getString("name"), attribute.getString("value"));
			}
			parts.add(attributes);
		}
		return parts;
	}

	/** The component's streams as "kind name: content". */
	private static List<String> streams(String id) {
		List<String> streams = new ArrayList<>();
		for (Store.Stream stream : Store.get().component(id).streams) {
			// A stream's receipt is the key of its bytes in the store's file map.
			streams.add(stream.kind + " " + stream.name + ": " + new String(Store.get().data.files.get(stream.receipt), StandardCharsets.UTF_8));
		}
		return streams;
	}

	@Test
	void missingInputsAreInvalidInput() {
		// Three bodies: everything missing, template and authoring_format missing, and an empty
		// template with an empty id list; each is refused with code 1.
		for (String json : new String[] { "{}", "{'physicalid':['C0000000000000000000000000000010'],'select_predicate':[]}",
				"{'physicalid':[],'template':'','authoring_format':'NX','select_predicate':[]}" }) {
			Response response = call(json);
			assertEquals(400, response.getStatus());
			assertEquals(1, json(response).getInt("error_code"), json);
		}
	}

	@Test
	void namedTemplateMakesNewRevisionsPartsHoldingItsFiles() {
		List<Map<String, String>> parts = parts(convert("'C0000000000000000000000000000010','C0000000000000000000000000000011'", "PartTemplate", "NX"));
		assertEquals(List.of("Bracket", "Plate"), parts.stream().map(p -> p.get("title")).sorted().toList());
		for (Map<String, String> part : parts) {
			// Each part is a new revision B of its product, while the product itself stays at A,
			// as checked below.
			assertEquals("B", part.get("revision"));
			assertEquals("NX", part.get("cadMaster"));
			// For this format only the .prt authoring file and the .cgr visualization are copied;
			// the .sldprt file is not used.
			assertEquals(List.of("Authoring PartTemplate.prt: prt template", "Visu PartTemplate.cgr: cgr template"), streams(part.get("resourceid")));
		}
		assertEquals("A", Store.get().component("C0000000000000000000000000000010").revision);
	}

	@Test
	void templateComponentFilesAreCheckedOutAndIn() {
		// A 32-digit hex template selects pid mode, so the files come from that component rather
		// than the web root, and this format gets an .ipt authoring file.
		Map<String, String> part = parts(convert("'C0000000000000000000000000000014'", "C0000000000000000000000000000018", "INVENTOR")).get(0);
		assertEquals("Lever", part.get("title"));
		assertEquals("INVENTOR", part.get("cadMaster"));
		assertEquals(List.of("Authoring PartTemplate.ipt: template authoring data", "Visu PartTemplate.cgr: template visualization data"),
				streams(part.get("resourceid")));
	}

	@Test
	void refusedConversionsAnswerTheirCodeAndChangeNothing() {
		int components = Store.get().data.components.size();
		// Each row is product, template, format and expected code: the first two products are
		// refused with 3 and 4, and an unknown name, an unknown template id or the family format
		// on product 14 give 2.
		String[][] cases = { { "C0000000000000000000000000000012", "PartTemplate", "NX", "3" }, { "C0000000000000000000000000000013", "PartTemplate", "NX", "4" },
				{ "C0000000000000000000000000000010", "NoSuchTemplate", "NX", "2" }, { "C0000000000000000000000000000010", "C00000000000000000000000000000FF", "NX", "2" },
				{ "C0000000000000000000000000000014", "PartTemplate", FAMILY_FORMAT, "2" } };
		for (String[] c : cases) {
			Response response = convert("'" + c[0] + "'", c[1], c[2]);
			assertEquals(400, response.getStatus());
			assertEquals(Integer.parseInt(c[3]), json(response).getInt("error_code"), String.join(" ", c));
		}
		// No refused case may add a component.
		assertEquals(components, Store.get().data.components.size());
	}

	@Test
	void familyFormatPartsGetAFamilyHoldingTheAuthoringFile() {
		String part = parts(convert("'C0000000000000000000000000000011'", "PartTemplate", FAMILY_FORMAT)).get(0).get("resourceid");
		// The part points to its family by id, and the family lists the part as its only item.
		Store.Component family = Store.get().component(Store.get().component(part).family);
		assertEquals(List.of(part), family.items);
		assertEquals("Plate", family.attributes.get("title"));
		assertEquals("PartTemplate", family.attributes.get("Model Filename"));
		assertEquals("Default", Store.get().component(part).attributes.get("itemName"));
		// In the family format the authoring file sits on the family, not on the part.
		assertEquals(List.of("Authoring PartTemplate.sldprt: sldprt template"), streams(family.id));

		// A part already in a family keeps it: the family gets the next revision's file too.
		String next = parts(convert("'" + part + "'", "PartTemplate", FAMILY_FORMAT)).get(0).get("resourceid");
		// Converting an existing part makes a new part that joins the same family, so the family
		// then holds two authoring streams.
		assertNotEquals(part, next);
		assertEquals(family.id, Store.get().component(next).family);
		assertEquals(2, streams(family.id).size());
	}
}
