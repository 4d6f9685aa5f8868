/* Stand-in for the PLM platform: the properties of the store's components and instances, typed as
 * the seed's attributeTypes say. */
package standin;

import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty.FORMAT;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty.TYPE;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXMultiValuatedDateProperty;

public final class Properties {

	public static final String TYPE_PROPERTY = "ds6w:type";

	private Properties() {
	}

	/** The raw value of a component's attribute, or null when it has none. */
	public static String value(Store.Component c, String name) {
		if (c.attributes.containsKey(name)) {
			return c.attributes.get(name);
		}
		switch (name) {
		case TYPE_PROPERTY: return c.type;
		case ENOXDeclarations.sRevision: return c.revision;
		case ENOXDeclarations.sStatus: return c.maturity;
		case ENOXDeclarations.sOwner: return c.owner;
		case ENOXDeclarations.sCADOrigin: return c.cadOrigin;
		case ENOXDeclarations.sImportId: return c.importId;
		case ENOXDeclarations.sIndividualStamp: return c.stamp;
		case ENOXDeclarations.sLocker: return c.locker;
		case ENOXDeclarations.sIcon: return "icons/" + c.type + ".png";
		case ENOXDeclarations.sCGR: return c.streams.stream().filter(s -> "cgr".equalsIgnoreCase(s.format)).map(s -> s.name).findFirst().orElse(null);
		default: return null;
		}
	}

	/** The raw value of an instance's attribute, or null when it has none. */
	public static String value(Store.Instance i, String name) {
		if (i.attributes.containsKey(name)) {
			return i.attributes.get(name);
		}
		switch (name) {
		case TYPE_PROPERTY: return i.type;
		case ENOXDeclarations.sPosition: return i.position;
		case ENOXDeclarations.sTreeOrder: return i.treeOrder;
		case ENOXDeclarations.sIndividualStamp: return i.stamp;
		default: return null;
		}
	}

	/** The named property of a component or an instance, or null when it has no such value. */
	public static IENOXProperty of(Object object, String name) {
		String raw = Structure.value(object, name);
		if (raw == null) {
			return null;
		}
		String[] values = raw.isEmpty() ? new String[0] : raw.split("\\|");
		switch (Store.get().attributeTypes.getOrDefault(name, "STRING")) {
		case "DATE": return new Property(name, TYPE.DATE, raw, FORMAT.ISO_8601);
		case "PERSON": return new Property(name, TYPE.PERSON, raw, FORMAT.STRING);
		case "ORGANIZATION": return new Property(name, TYPE.ORGANIZATION, raw, FORMAT.STRING);
		case "MULTI_DATE": return new ENOXMultiValuatedDateProperty(name, values);
		case "MULTI": return new MultiProperty(name, TYPE.STRING, values, FORMAT.STRING);
		case "POSITION": return new MultiProperty(name, TYPE.POSITION, raw.split(","), FORMAT.POSx16);
		default: return new Property(name, TYPE.STRING, raw, FORMAT.STRING);
		}
	}
}
