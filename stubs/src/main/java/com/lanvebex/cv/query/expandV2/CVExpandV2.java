/* Stand-in for the PLM platform: index server expand (v2). It answers from the index: the copy of
 * the store taken when the store was loaded (Store.index), so objects changed since show their old
 * stamps and values.
 * Query: {"batch": {"expands": [{"label": ..., "root": {"physical_id": "<component>"},
 * "depth": <levels, all when absent>}]}, "outputs": {"format": ..., "select_object": [names],
 * "select_relation": [names], "select_pgp": ["Show", "Color", "Opacity"]}}.
 * Answer: {"results": [...]}: one object per component or instance met, {"resourceid", "cestamp",
 * "locked", "locker", the selected attributes, and "from"/"to" for an instance}, then, when asked,
 * {"pgp_output": {"pgp_show"|"pgp_hide": [[ids]], "pgp_color": [{"path", "color", "inheritance"}],
 * "pgp_opacity": [{"path", "opacity", "inheritance"}], "pgp_inheritance": [{"path", "inheritance"}]}}
 * for the occurrences that have graphic properties. A root that is not in the index gives nothing. */
package com.lanvebex.cv.query.expandV2;

import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import matrix.db.Context;
import standin.Store;
import standin.Structure;

public class CVExpandV2 {

	private final Context context;

	public CVExpandV2(Context context) {
		this.context = context;
	}

	public String runString(InputStream query) {
		JsonObject request = Json.createReader(query).readObject();
		JsonObject outputs = request.containsKey("outputs") ? request.getJsonObject("outputs") : JsonValue.EMPTY_JSON_OBJECT;
		List<String> selectPgp = Store.strings(outputs.getJsonArray("select_pgp"));
		List<String> selectObject = Store.strings(outputs.getJsonArray("select_object")), selectRelation = Store.strings(outputs.getJsonArray("select_relation"));
		Store.Data index = Store.get().index;
		Set<String> met = new HashSet<>();
		Set<List<String>> occurrences = new HashSet<>();
		JsonArrayBuilder results = Json.createArrayBuilder();
		Map<String, JsonArrayBuilder> pgp = new LinkedHashMap<>();
		for (JsonValue value : request.getJsonObject("batch").getJsonArray("expands")) {
			JsonObject expand = (JsonObject) value;
			String root = expand.getJsonObject("root").getString("physical_id");
			if (index.components.get(root) == null) {
				continue;
			}
			for (List<String> path : Structure.expand(index, List.of(root), expand.getInt("depth", -1), Set.of())) {
				for (int i = 0; i < path.size(); i++) {
					if (met.add(path.get(i))) {
						results.add(result(index, path, i, i % 2 == 0 ? selectObject : selectRelation));
					}
				}
				for (List<String> occurrence : Structure.occurrences(path)) {
					Store.Graphic graphic = Structure.graphic(index, occurrence);
					if (graphic != null && !selectPgp.isEmpty() && occurrences.add(occurrence)) {
						sort(occurrence, Structure.pgp(graphic, selectPgp), pgp);
					}
				}
			}
		}
		if (!pgp.isEmpty()) {
			JsonObjectBuilder output = Json.createObjectBuilder();
			pgp.forEach(output::add);
			results.add(Json.createObjectBuilder().add("pgp_output", output));
		}
		return Json.createObjectBuilder().add("results", results).build().toString();
	}

	private static JsonObjectBuilder result(Store.Data index, List<String> path, int position, List<String> select) {
		Object object = Structure.object(index, path.get(position));
		JsonObjectBuilder result = Json.createObjectBuilder().add("resourceid", path.get(position));
		Structure.lockStatus(object).forEach(result::add);
		for (String name : select) {
			String value = Structure.value(object, name);
			if (value != null) {
				result.add(name, value);
			}
		}
		if (position % 2 == 1) {
			result.add("from", path.get(position - 1)).add("to", path.get(position + 1));
		}
		return result;
	}

	/** Files an occurrence's graphic properties under the pgp_output lists. */
	private static void sort(List<String> occurrence, Map<String, String> properties, Map<String, JsonArrayBuilder> pgp) {
		String inheritance = properties.get("PGPInheritanceExtension.V_PGP_Inheritance");
		String show = properties.get("PGPShowExtension.V_PGP_Show");
		if (show != null) {
			list(pgp, Boolean.parseBoolean(show) ? "pgp_show" : "pgp_hide").add(Json.createArrayBuilder(occurrence));
		}
		String color = properties.get("PGPColorExtension.V_PGP_ColorRGB");
		if (color != null) {
			list(pgp, "pgp_color").add(Json.createObjectBuilder().add("path", Json.createArrayBuilder(occurrence)).add("color", color).add("inheritance", inheritance));
		}
		String opacity = properties.get("PGPOpacityExtension.V_PGP_Opacity");
		if (opacity != null) {
			list(pgp, "pgp_opacity").add(Json.createObjectBuilder().add("path", Json.createArrayBuilder(occurrence)).add("opacity", opacity).add("inheritance", inheritance));
		}
		if (inheritance != null) {
			list(pgp, "pgp_inheritance").add(Json.createObjectBuilder().add("path", Json.createArrayBuilder(occurrence)).add("inheritance", inheritance));
		}
	}

	private static JsonArrayBuilder list(Map<String, JsonArrayBuilder> pgp, String name) {
		return pgp.computeIfAbsent(name, key -> Json.createArrayBuilder());
	}
}
