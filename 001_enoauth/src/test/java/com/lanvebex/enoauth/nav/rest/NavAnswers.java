package com.lanvebex.enoauth.nav.rest;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the navigation answers: objects by resource id, and paths as resource ids. */
final class NavAnswers {

	private NavAnswers() {
	}

	/** Each object's values by resource id: the "attributes" lists of a v1 answer, or the plain objects of a v2 one. */
	static Map<String, Map<String, String>> objects(JsonObject answer) {
		Map<String, Map<String, String>> result = new HashMap<>();
		for (JsonValue value : answer.getJsonArray("results")) {
			JsonObject entry = value.asJsonObject();
			Map<String, String> values = new HashMap<>();
			if (entry.containsKey("attributes")) {
				entry.getJsonArray("attributes").forEach(a -> values.put(a.asJsonObject().getString("name"), a.asJsonObject().getString("value")));
			} else if (entry.containsKey("resourceid")) {
				entry.forEach((name, v) -> values.put(name, v instanceof JsonString ? ((JsonString) v).getString() : v.toString()));
			}
			if (values.containsKey("resourceid")) {
				result.put(values.get("resourceid"), values);
			}
		}
		return result;
	}

	/** The paths of an answer ("path" of local ids in v1, "Path" of resource ids in v2), as resource ids. */
	static List<List<String>> paths(JsonObject answer) {
		Map<String, String> byLocalId = new HashMap<>();
		objects(answer).forEach((id, values) -> byLocalId.put(values.getOrDefault("did", id), id));
		List<List<String>> result = new ArrayList<>();
		for (JsonValue value : answer.getJsonArray("results")) {
			JsonObject entry = value.asJsonObject();
			String key = entry.containsKey("path") ? "path" : "Path";
			if (entry.containsKey(key)) {
				List<String> path = new ArrayList<>();
				entry.getJsonArray(key).forEach(id -> path.add(byLocalId.getOrDefault(((JsonString) id).getString(), ((JsonString) id).getString())));
				result.add(path);
			}
		}
		return result;
	}

	/** The entries of an answer that hold the given key, such as "pgp_overload" or "pgp_output". */
	static List<JsonObject> entries(JsonObject answer, String key) {
		List<JsonObject> result = new ArrayList<>();
		answer.getJsonArray("results").forEach(value -> {
			if (value.asJsonObject().containsKey(key)) {
				result.add(value.asJsonObject().getJsonObject(key));
			}
		});
		return result;
	}
}
