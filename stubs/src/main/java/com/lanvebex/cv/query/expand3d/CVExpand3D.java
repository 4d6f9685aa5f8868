/* Stand-in for the PLM platform: index server expand (v1). It answers from the index: the copy of
 * the store taken when the store was loaded (Store.index), so objects changed since show their old
 * stamps and values.
 * Query: the expand query, {"root_path_physicalid": [[ids]], "expand_iter": "<levels, -1: all>",
 * "select_bo": [names], "select_rel": [names], "select_pgp": ["Show", "Color", "Opacity"]}.
 * Answer: {"results": [{"attributes": [{"name": ..., "value": ...}]}, ...]}, one result per object
 * met (physicalid, did, cestamp, locked, locker and the selected attributes), the last one holding
 * "pgp_overload": {"<dids of an occurrence, comma separated>": {<graphic properties>}}. */
package com.lanvebex.cv.query.expand3d;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import matrix.db.Context;
import standin.Store;
import standin.Structure;

public class CVExpand3D {

	private final Context context;

	public CVExpand3D(Context context) {
		this.context = context;
	}

	/** Fails on a query that cannot be read; answers in part when a root path is not in the index. */
	public String runString(InputStream query) throws PartialAnswerException, FederatedSearchException {
		JsonObject request;
		int levels;
		try {
			request = Json.createReader(query).readObject();
			levels = Integer.parseInt(request.getString("expand_iter", "-1"));
		} catch (RuntimeException e) {
			throw new FederatedSearchException("Cannot read the expand query: " + e);
		}
		if (!(request.get("root_path_physicalid") instanceof JsonArray)) {
			throw new FederatedSearchException("Missing root_path_physicalid in the expand query");
		}
		Store.Data index = Store.get().index;
		List<String> selectPgp = Store.strings(request.getJsonArray("select_pgp"));
		List<String> selectBo = Store.strings(request.getJsonArray("select_bo")), selectRel = Store.strings(request.getJsonArray("select_rel"));
		Map<String, String> dids = new LinkedHashMap<>();
		List<JsonObjectBuilder> results = new ArrayList<>();
		JsonObjectBuilder overloads = Json.createObjectBuilder();
		List<List<String>> missing = new ArrayList<>();
		for (JsonValue value : request.getJsonArray("root_path_physicalid")) {
			List<String> root = Store.strings((JsonArray) value);
			if (Structure.misfit(index, root) != null) {
				missing.add(root);
				continue;
			}
			for (List<String> path : Structure.expand(index, root, levels, Set.of())) {
				for (int i = 0; i < path.size(); i++) {
					if (!dids.containsKey(path.get(i))) {
						dids.put(path.get(i), String.valueOf(dids.size()));
						results.add(result(index, path.get(i), dids.get(path.get(i)), i % 2 == 0 ? selectBo : selectRel));
					}
				}
				for (List<String> occurrence : Structure.occurrences(path)) {
					Store.Graphic graphic = Structure.graphic(index, occurrence);
					if (graphic != null && !selectPgp.isEmpty()) {
						List<String> key = new ArrayList<>();
						occurrence.forEach(id -> key.add(dids.get(id)));
						JsonObjectBuilder pgp = Json.createObjectBuilder();
						Structure.pgp(graphic, selectPgp).forEach(pgp::add);
						overloads.add(String.join(",", key), pgp);
					}
				}
			}
		}
		JsonObject pgpOverload = overloads.build();
		if (!pgpOverload.isEmpty()) {
			results.get(results.size() - 1).add("pgp_overload", pgpOverload);
		}
		JsonArrayBuilder array = Json.createArrayBuilder();
		results.forEach(array::add);
		String answer = Json.createObjectBuilder().add("results", array).build().toString();
		if (!missing.isEmpty()) {
			throw new PartialAnswerException("Not in the index: " + missing, answer);
		}
		return answer;
	}

	private static JsonObjectBuilder result(Store.Data index, String id, String did, List<String> select) {
		Object object = Structure.object(index, id);
		Map<String, String> values = new LinkedHashMap<>();
		values.put("physicalid", id);
		values.put("did", did);
		values.putAll(Structure.lockStatus(object));
		for (String name : select) {
			String value = Structure.value(object, name);
			if (value != null) {
				values.putIfAbsent(name, value);
			}
		}
		JsonArrayBuilder attributes = Json.createArrayBuilder();
		values.forEach((name, value) -> attributes.add(Json.createObjectBuilder().add("name", name).add("value", value)));
		return Json.createObjectBuilder().add("attributes", attributes);
	}
}
