/* Stand-in for the PLM platform: the one small in-memory store that every stand-in reads and writes.
 * It is loaded on first use from the seed file standin-seed.json on the classpath, or from the file
 * that the system property "standin.seed" names. */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Store.get() builds one shared instance under a lock. load() fills the user, lookup maps,
 * components, instances and files from the seed, then copies data into index, so later edits to
 * data are not seen in index. Any load failure, such as a seed without "user", is rethrown as
 * IllegalStateException. snapshot() copies components, instances, streams and graphics anew but
 * shares the byte arrays in files with the live state. restore() puts a saved Data in place as it
 * is. reset() clears the instance, so the next get() reads the seed again.
 */
public final class Store {

	public static final String SEED_PROPERTY = "standin.seed";

	/** A stream (file) attached to a component: the bytes sit in Store.files under the receipt. */
	public static class Stream {
		public String name, kind, format, md5, receipt;

		Stream copy() {
			Stream s = new Stream();
			s.name = name; s.kind = kind; s.format = format; s.md5 = md5; s.receipt = receipt;
			return s;
		}
	}

	/** Graphic properties of a component or an instance. */
	public static class Graphic {
		public Boolean show;
		public int[] rgb;
		public int opacity = 255;
		public List<String> inherited = new ArrayList<>();

		Graphic copy() {
			Graphic g = new Graphic();
			g.show = show; g.rgb = rgb == null ? null : rgb.clone(); g.opacity = opacity; g.inherited = new ArrayList<>(inherited);
			return g;
		}
	}

	public static class Component {
		public String id, type, revision, maturity, owner, collabSpace, importId, importSource, stamp, locker, cadOrigin, family, syncedStamp;
		public boolean underChange, configured;
		public Map<String, String> attributes = new LinkedHashMap<>();
		public List<String> items = new ArrayList<>();
		public List<Stream> streams = new ArrayList<>();
		public Graphic graphic;

		Component copy() {
			Component c = new Component();
			c.id = id; c.type = type; c.revision = revision; c.maturity = maturity; c.owner = owner; c.collabSpace = collabSpace;
			c.importId = importId; c.importSource = importSource; c.stamp = stamp; c.locker = locker; c.cadOrigin = cadOrigin;
			c.family = family; c.syncedStamp = syncedStamp; c.underChange = underChange; c.configured = configured;
			c.attributes = new LinkedHashMap<>(attributes);
			c.items = new ArrayList<>(items);
			for (Stream s : streams) c.streams.add(s.copy());
			c.graphic = graphic == null ? null : graphic.copy();
			return c;
		}
	}

	public static class Instance {
		public String id, parent, child, type, stamp, treeOrder, position;
		public Map<String, String> attributes = new LinkedHashMap<>();
		public Graphic graphic;

		Instance copy() {
			Instance i = new Instance();
			i.id = id; i.parent = parent; i.child = child; i.type = type; i.stamp = stamp; i.treeOrder = treeOrder; i.position = position;
			i.attributes = new LinkedHashMap<>(attributes);
			i.graphic = graphic == null ? null : graphic.copy();
			return i;
		}
	}

	/** The state that a transaction may drop. */
	public static class Data {
		public Map<String, Component> components = new LinkedHashMap<>();
		public Map<String, Instance> instances = new LinkedHashMap<>();
		public Map<String, byte[]> files = new LinkedHashMap<>();

		Data copy() {
			Data d = new Data();
			components.forEach((k, v) -> d.components.put(k, v.copy()));
			instances.forEach((k, v) -> d.instances.put(k, v.copy()));
			d.files.putAll(files);
			return d;
		}
	}

	private static Store sInstance;

	public String userName, locale;
	public List<String> securityContexts = new ArrayList<>();
	/** Import source (upper case) to its target "state" and "collabSpace". */
	public Map<String, Map<String, String>> importTargets = new LinkedHashMap<>();
	/** Login to full name. */
	public Map<String, String> persons = new LinkedHashMap<>();
	/** Attribute name to its kind: DATE, PERSON, ORGANIZATION, MULTI, MULTI_DATE, POSITION; STRING when absent. Multiple values are joined with '|'. */
	public Map<String, String> attributeTypes = new LinkedHashMap<>();
	/** Custom type, or custom extension, to the attributes it defines. */
	public Map<String, List<String>> typeAttributes = new LinkedHashMap<>();
	public Map<String, List<String>> extensionAttributes = new LinkedHashMap<>();
	/** Configuration filter id to its compiled form. */
	public Map<String, String> filters = new LinkedHashMap<>();
	public Data data = new Data();
	/** The index server's copy, taken when the store was loaded. */
	public Data index;

	public static synchronized Store get() {
		if (sInstance == null) {
			sInstance = load();
		}
		return sInstance;
	}

	/** Drops the store, so that the next use loads the seed again. */
	public static synchronized void reset() {
		sInstance = null;
	}

	public static String newId() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public static String newStamp() {
		return Long.toString(System.currentTimeMillis(), 36) + "." + UUID.randomUUID().toString().substring(0, 8);
	}

	public Component component(String id) {
		return data.components.get(id);
	}

	public Instance instance(String id) {
		return data.instances.get(id);
	}

	/** The instances under a parent, in tree order. */
	public List<Instance> children(String parentId) {
		return Structure.children(data, parentId);
	}

	/** A copy of the state, which restore puts back when a transaction is dropped. */
	public synchronized Data snapshot() {
		return data.copy();
	}

	public synchronized void restore(Data saved) {
		data = saved;
	}

	private static Store load() {
		String path = System.getProperty(SEED_PROPERTY);
		try (InputStream in = path != null ? new FileInputStream(path) : Store.class.getResourceAsStream("/standin-seed.json");
				JsonReader reader = Json.createReader(in)) {
			JsonObject seed = reader.readObject();
			Store store = new Store();
			JsonObject user = seed.getJsonObject("user");
			store.userName = user.getString("name");
			store.locale = user.getString("locale", "en");
			store.securityContexts.addAll(strings(user.getJsonArray("securityContexts")));
			JsonObject targets = seed.getJsonObject("importTargets");
			for (String source : targets.keySet()) {
				store.importTargets.put(source.toUpperCase(), map(targets.getJsonObject(source)));
			}
			store.persons.putAll(map(seed.getJsonObject("persons")));
			store.attributeTypes.putAll(map(seed.getJsonObject("attributeTypes")));
			lists(seed.getJsonObject("typeAttributes"), store.typeAttributes);
			lists(seed.getJsonObject("extensionAttributes"), store.extensionAttributes);
			store.filters.putAll(map(seed.getJsonObject("filters")));
			for (JsonValue v : seed.getJsonArray("components")) {
				Component c = component((JsonObject) v);
				store.data.components.put(c.id, c);
			}
			for (JsonValue v : seed.getJsonArray("instances")) {
				Instance i = instance((JsonObject) v);
				store.data.instances.put(i.id, i);
			}
			JsonObject files = seed.getJsonObject("files");
			if (files != null) {
				for (String receipt : files.keySet()) {
					store.data.files.put(receipt, files.getString(receipt).getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}
			}
			store.index = store.data.copy();
			return store;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in store: cannot load seed " + (path != null ? path : "standin-seed.json"), e);
		}
	}

	private static Component component(JsonObject o) {
		Component c = new Component();
		c.id = o.getString("id");
		c.type = o.getString("type");
		c.revision = o.getString("revision", "A");
		c.maturity = o.getString("maturity", "IN_WORK");
		c.owner = o.getString("owner", null);
		c.collabSpace = o.getString("collabSpace", null);
		c.importId = o.getString("importId", null);
		c.importSource = o.getString("importSource", null);
		c.stamp = o.getString("stamp", newStamp());
		c.locker = o.getString("locker", null);
		c.cadOrigin = o.getString("cadOrigin", null);
		c.family = o.getString("family", null);
		c.syncedStamp = o.getString("syncedStamp", null);
		c.underChange = o.getBoolean("underChange", false);
		c.configured = o.getBoolean("configured", false);
		c.attributes.putAll(map(o.getJsonObject("attributes")));
		c.items.addAll(strings(o.getJsonArray("items")));
		JsonArray streams = o.getJsonArray("streams");
		if (streams != null) {
			for (JsonValue v : streams) {
				JsonObject so = (JsonObject) v;
				Stream s = new Stream();
				s.name = so.getString("name", null);
				s.kind = so.getString("kind", null);
				s.format = so.getString("format", null);
				s.md5 = so.getString("md5", null);
				s.receipt = so.getString("receipt", null);
				c.streams.add(s);
			}
		}
		c.graphic = graphic(o.getJsonObject("graphic"));
		return c;
	}

	private static Instance instance(JsonObject o) {
		Instance i = new Instance();
		i.id = o.getString("id");
		i.parent = o.getString("parent");
		i.child = o.getString("child");
		i.type = o.getString("type", "VPMInstance");
		i.stamp = o.getString("stamp", newStamp());
		i.treeOrder = o.getString("treeOrder", null);
		i.position = o.getString("position", null);
		i.attributes.putAll(map(o.getJsonObject("attributes")));
		i.graphic = graphic(o.getJsonObject("graphic"));
		return i;
	}

	private static Graphic graphic(JsonObject o) {
		if (o == null) {
			return null;
		}
		Graphic g = new Graphic();
		if (o.containsKey("show")) {
			g.show = o.getBoolean("show");
		}
		JsonArray rgb = o.getJsonArray("rgb");
		if (rgb != null) {
			g.rgb = new int[] { rgb.getInt(0), rgb.getInt(1), rgb.getInt(2) };
		}
		g.opacity = o.getInt("opacity", 255);
		g.inherited.addAll(strings(o.getJsonArray("inherited")));
		return g;
	}

	private static Map<String, String> map(JsonObject o) {
		Map<String, String> result = new LinkedHashMap<>();
		if (o != null) {
			for (Map.Entry<String, JsonValue> e : o.entrySet()) {
				result.put(e.getKey(), e.getValue() instanceof JsonString ? ((JsonString) e.getValue()).getString() : e.getValue().toString());
			}
		}
		return result;
	}

	private static void lists(JsonObject o, Map<String, List<String>> into) {
		if (o != null) {
			for (String key : o.keySet()) {
				into.put(key, strings(o.getJsonArray(key)));
			}
		}
	}

	/** The strings of a JSON array; none for null. */
	public static List<String> strings(JsonArray a) {
		List<String> result = new ArrayList<>();
		if (a != null) {
			for (int i = 0; i < a.size(); i++) {
				result.add(a.getString(i));
			}
		}
		return result;
	}
}
