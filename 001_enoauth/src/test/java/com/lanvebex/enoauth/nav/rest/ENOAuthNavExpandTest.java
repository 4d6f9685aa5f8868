/*
 * Exercises ENOAuthNavExpand through the request proxy. answer builds a body with a label, an
 * expand level, root paths and title and position selections, and appends any extra keys after
 * them. The tests pin how many paths each level returns, how bad roots and filters are reported,
 * where PGP values appear and what a configuration filter removes. The last test calls the
 * configured expand service directly with an ENOX context.
 */
package com.lanvebex.enoauth.nav.rest;

import static com.lanvebex.enoauth.TestRequests.body;
import static com.lanvebex.enoauth.TestRequests.json;
import static com.lanvebex.enoauth.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.enoauth.prdconfig.services.ENOAuthPrdConfigExpandServices;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;
import matrix.db.Context;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ENOAuthNavExpandTest {

	static final String C01 = "C0000000000000000000000000000001", C02 = "C0000000000000000000000000000002", C04 = "C0000000000000000000000000000004",
			E01 = "E0000000000000000000000000000001", E03 = "E0000000000000000000000000000003", E04 = "E0000000000000000000000000000004";

	static Response expand(String query) {
		return new ENOAuthNavExpand().expand(request(Map.of()), body(query));
	}

	static JsonObject answer(String root, String level, String more) {
		// more must start with a comma, since it is appended after the last selection.
		return json(expand("{'label':'t','expand_iter':'" + level + "','root_path_physicalid':[" + root + "],'select_bo':['title'],'select_rel':['title','position']" + more + "}"));
	}

	@Test
	void expandAnswersPathsAndAttributesLevelsDown() {
		JsonObject answer = answer("['" + C01 + "']", "2", "");
		List<List<String>> paths = NavAnswers.paths(answer);
		// Two levels from C01 give five paths; the first is the full chain root, E01, C02, E04,
		// C04.
		assertEquals(5, paths.size());
		assertEquals(List.of(C01, E01, C02, E04, C04), paths.get(0));
		Map<String, Map<String, String>> objects = NavAnswers.objects(answer);
		assertEquals("Fork", objects.get(C04).get("title"));
		assertEquals("Frame.1", objects.get(E01).get("title"));
		// Position comes back as the stored comma-separated list, unchanged.
		assertEquals("1,0,0,0,0,1,0,0,0,0,1,0,450,0,200,1", objects.get(E04).get("position"));
		// Level 0 answers only the root, level 1 adds its children for three paths, and -1 expands
		// every level for six.
		assertEquals(1, NavAnswers.paths(answer("['" + C01 + "']", "0", "")).size());
		assertEquals(3, NavAnswers.paths(answer("['" + C01 + "']", "1", "")).size());
		assertEquals(6, NavAnswers.paths(answer("['" + C01 + "']", "-1", "")).size());
		// A three-node root path is kept as the prefix of each answered path.
		assertEquals(List.of(C01, E01, C02, E04, C04), NavAnswers.paths(answer("['" + C01 + "','" + E01 + "','" + C02 + "']", "1", "")).get(0));
	}

	@Test
	void badExpandRequestsAreRefused() {
		// Without expand_iter and selections the body is invalid input, code 1.
		Response response = expand("{'root_path_physicalid':[['" + C01 + "']]}");
		assertEquals(400, response.getStatus());
		assertEquals(1, json(response).getInt("error_code"));
		response = expand("{'expand_iter':'1','root_path_physicalid':[['CXX']],'select_bo':['title']}");
		assertEquals(400, response.getStatus());
		assertEquals("Object not found: CXX", json(response).getString("error_description"));
		// E04 exists but does not follow C01, so the path is reported as not found, naming E04.
		response = expand("{'expand_iter':'1','root_path_physicalid':[['" + C01 + "','" + E04 + "','" + C04 + "']],'select_bo':['title']}");
		assertEquals("Object not found: " + E04, json(response).getString("error_description"));
	}

	@Test
	void graphicPropertiesComeForObjectsAndOccurrencesAndSessions() {
		JsonObject answer = answer("['" + C01 + "']", "2", ",'select_pgp':['Show','Color']");
		// Graphic values of an instance come with the ro. prefix in its object entry.
		assertEquals("false", NavAnswers.objects(answer).get(E03).get("ro.PGPShowExtension.V_PGP_Show"));
		assertEquals("17", NavAnswers.objects(answer).get(E03).get("ro.PGPInheritanceExtension.V_PGP_Inheritance"));
		// Occurrence overloads appear under pgp_overload keyed by the string shown, and only for
		// occurrences the expand reaches: at level 1 the list is empty.
		JsonObject occurrence = NavAnswers.entries(answer, "pgp_overload").get(0).getJsonObject("0,1,2,3,4");
		assertEquals("true", occurrence.getString("PGPShowExtension.V_PGP_Show"));
		assertEquals("10,120,200", occurrence.getString("PGPColorExtension.V_PGP_ColorRGB"));
		assertTrue(NavAnswers.entries(answer("['" + C01 + "']", "1", ",'select_pgp':['Show']"), "pgp_overload").isEmpty());
		// A session naming the deeper five-node path brings the overload back even at level 1.
		String session = ",'select_pgp':['Show'],'sessions':[[['" + C01 + "','" + E01 + "','" + C02 + "','" + E04 + "','" + C04 + "']]]";
		assertFalse(NavAnswers.entries(answer("['" + C01 + "']", "1", session), "pgp_overload").isEmpty());
	}

	@Test
	void configurationFilterLeavesItsInstancesOut() {
		String filter = ",'config_filter':'F0000000000000000000000000000001'";
		// Static mapping with no filter keeps every instance, E03 included.
		List<List<String>> all = NavAnswers.paths(answer("['" + C01 + "']", "-1", ",'static_mapping':true"));
		List<List<String>> filtered = NavAnswers.paths(answer("['" + C01 + "']", "-1", filter + ",'configCompiledForm':'PhysicalId'"));
		assertEquals(6, all.size());
		assertTrue(all.stream().anyMatch(path -> path.contains(E03)));
		assertEquals(5, filtered.size());
		assertFalse(filtered.stream().anyMatch(path -> path.contains(E03)));
		// Static mapping with a filter gives the same paths as the compiled filter.
		assertEquals(filtered, NavAnswers.paths(answer("['" + C01 + "']", "-1", filter + ",'static_mapping':true")));
		// At level 0 the filter still answers the root path itself.
		assertEquals(List.of(List.of(C01, E01, C02)), NavAnswers.paths(answer("['" + C01 + "','" + E01 + "','" + C02 + "']", "0", filter)));
		Response response = expand("{'expand_iter':'1','root_path_physicalid':[['" + C01 + "']],'config_filter':'FXX','configCompiledForm':'PhysicalId'}");
		assertEquals(400, response.getStatus());
		assertEquals("Configuration filter not found: FXX", json(response).getString("error_description"));
	}

	@Test
	void configuredExpandTakesNoOptions() throws Exception {
		IENOXContext context = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
		// The context is initialized with a new matrix Context and isXCADContext false before any
		// expand.
		context.init(new Context("u"), Map.of("isXCADContext", false));
		List<List<IENOXObjectId>> roots = List.of(List.of(ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, C01)));
		// A component root here and a three-id object root below both expand one level into three
		// paths, with null as the last argument.
		assertEquals(3, new ENOAuthPrdConfigExpandServices().lightExpandInContext(context, 1, roots, null).getExpandPath().size());
		roots = List.of(List.of(ENOXServicesProvider.createObjectId(ENOXDeclarations.sENOPSUModelName, context, new String[] { C01, E01, C02 })));
		assertEquals(3, new ENOAuthPrdConfigExpandServices().lightExpandInContext(context, 1, roots, null).getExpandPath().size());
	}
}
