/* Stand-in for the PLM platform: walks of the product structure that a state of the store holds
 * (its data, or the index server's copy), and the graphic properties along it. A path is a list of
 * public ids: a component, then an instance and its child component for each level. */
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXGraphicProperties;
import com.lanvebex.enox.common.services.itf.utility.ENOXGraphicProperties.GraphicPropertyType;


public final class Structure {

	private Structure() {
	}

	/** The component or instance of that id in the state, or null. */
	public static Object object(Store.Data data, String id) {
		Object object = data.components.get(id);
		return object != null ? object : data.instances.get(id);
	}

	/** The raw value of an attribute of a component or an instance, or null. */
	public static String value(Object object, String name) {
		return object instanceof Store.Component ? Properties.value((Store.Component) object, name) : Properties.value((Store.Instance) object, name);
	}

	/** The stamp and lock status of an object, under the names the callers compare: locked is "true" or "false". */
	public static Map<String, String> lockStatus(Object object) {
		String locker = object instanceof Store.Component ? ((Store.Component) object).locker : null;
		Map<String, String> status = new LinkedHashMap<>();
		status.put(ENOXDeclarations.sIndividualStamp, value(object, ENOXDeclarations.sIndividualStamp));
		status.put(ENOXDeclarations.sLocked, String.valueOf(locker != null));
		if (locker != null) {
			status.put(ENOXDeclarations.sLocker, locker);
		}
		return status;
	}

	/** The instances under a parent in the state, in tree order. */
	public static List<Store.Instance> children(Store.Data data, String parentId) {
		List<Store.Instance> result = new ArrayList<>();
		for (Store.Instance i : data.instances.values()) {
			if (parentId.equals(i.parent)) {
				result.add(i);
			}
		}
		result.sort((a, b) -> Double.compare(order(a), order(b)));
		return result;
	}

	private static double order(Store.Instance i) {
		try {
			return Double.parseDouble(i.treeOrder);
		} catch (RuntimeException e) {
			return Double.MAX_VALUE;
		}
	}

	/** The first id of a path that the state lacks or that does not follow the structure; null when the path is one of the state. */
	public static String misfit(Store.Data data, List<String> path) {
		if (path.isEmpty() || data.components.get(path.get(0)) == null) {
			return path.isEmpty() ? "" : path.get(0);
		}
		for (int i = 1; i + 1 < path.size(); i += 2) {
			Store.Instance instance = data.instances.get(path.get(i));
			if (instance == null || !instance.parent.equals(path.get(i - 1)) || !instance.child.equals(path.get(i + 1))) {
				return path.get(i);
			}
		}
		return path.size() % 2 == 0 ? path.get(path.size() - 1) : null;
	}

	/**
	 * The paths that expand a path levels levels down (all of them when levels is negative), each
	 * from the path's start to a leaf or to the last level; the instances in excluded are left out,
	 * and a component met again on its own path is not expanded again.
	 */
	public static List<List<String>> expand(Store.Data data, List<String> path, int levels, Set<String> excluded) {
		List<List<String>> result = new ArrayList<>();
		String last = path.get(path.size() - 1);
		List<Store.Instance> children = levels == 0 || path.subList(0, path.size() - 1).contains(last) ? List.of() : children(data, last);
		for (Store.Instance child : children) {
			if (!excluded.contains(child.id)) {
				List<String> next = new ArrayList<>(path);
				next.add(child.id);
				next.add(child.child);
				result.addAll(expand(data, next, levels - 1, excluded));
			}
		}
		if (result.isEmpty()) {
			result.add(path);
		}
		return result;
	}

	/** The occurrences of a path that graphic properties are asked for: its sub-paths from a component through two instances or more. */
	public static List<List<String>> occurrences(List<String> path) {
		List<List<String>> result = new ArrayList<>();
		for (int from = 0; from + 5 <= path.size(); from += 2) {
			for (int to = from + 5; to <= path.size(); to += 2) {
				result.add(path.subList(from, to));
			}
		}
		return result;
	}

	/** The graphic properties of an occurrence: those of the topmost instance on it that has any; null when none has. */
	public static Store.Graphic graphic(Store.Data data, List<String> occurrence) {
		for (int i = 1; i < occurrence.size(); i += 2) {
			Store.Instance instance = data.instances.get(occurrence.get(i));
			if (instance != null && instance.graphic != null) {
				return instance.graphic;
			}
		}
		return null;
	}

	/** Graphic properties in the platform's form: a property is inherited when the graphic lists it. */
	public static ENOXGraphicProperties properties(Store.Graphic graphic) {
		Map<GraphicPropertyType, Boolean> inheritance = new EnumMap<>(GraphicPropertyType.class);
		for (GraphicPropertyType type : GraphicPropertyType.values()) {
			inheritance.put(type, graphic.inherited.contains(type.name()));
		}
		return new ENOXGraphicProperties(graphic.show, graphic.rgb, graphic.opacity, inheritance);
	}

	/**
	 * The graphic properties asked for ("Show", "Color", "Opacity"), under the occurrence names the
	 * index server writes; the inheritance mask adds color 1, opacity 2, line type 8 and width 16
	 * when inherited.
	 */
	public static Map<String, String> pgp(Store.Graphic graphic, List<String> asked) {
		Map<String, String> result = new LinkedHashMap<>();
		if (asked.contains("Show") && graphic.show != null) {
			result.put("PGPShowExtension.V_PGP_Show", graphic.show.toString());
		}
		if (asked.contains("Color") && graphic.rgb != null) {
			result.put("PGPColorExtension.V_PGP_ColorRGB", graphic.rgb[0] + "," + graphic.rgb[1] + "," + graphic.rgb[2]);
		}
		if (asked.contains("Opacity")) {
			result.put("PGPOpacityExtension.V_PGP_Opacity", String.valueOf(graphic.opacity));
		}
		if (asked.contains("Color") || asked.contains("Opacity")) {
			List<String> inherited = graphic.inherited;
			int mask = (inherited.contains("Color") ? 1 : 0) + (inherited.contains("Opacity") ? 2 : 0) + (inherited.contains("LineType") ? 8 : 0)
					+ (inherited.contains("Width") ? 16 : 0);
			result.put("PGPInheritanceExtension.V_PGP_Inheritance", String.valueOf(mask));
		}
		return result;
	}
}
