/* Stand-in for the PLM platform: a single-valued property. Persons answer their full name or
 * trigram, dates their ISO 8601 form, as the format asks. */
package standin;

import java.util.Date;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;

import matrix.util.DateFormatUtil;

public class Property implements IENOXProperty {

	private final String name;
	private final TYPE type;
	protected final Object value;
	private final FORMAT format;

	/** value is a String, or a String[] for a multi-valued property. */
	public Property(String name, TYPE type, Object value, FORMAT format) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.format = format;
	}

	@Override
	public String getPropertyName() {
		return name;
	}

	@Override
	public TYPE getPropertyType() {
		return type;
	}

	public FORMAT getFormat() {
		return format;
	}

	@Override
	public String getPropertyValue() {
		if (value instanceof String[]) {
			return String.join("|", (String[]) value);
		}
		return value == null ? null : value.toString();
	}

	@Override
	public String getPropertyValue(IENOXContext context, FORMAT format) {
		return format(getPropertyValue(), format);
	}

	protected String format(String raw, FORMAT format) {
		if (raw == null || format == null) {
			return raw;
		}
		if (type == TYPE.PERSON && format == FORMAT.FULL_NAME) {
			return Store.get().persons.getOrDefault(raw, raw);
		}
		if (type == TYPE.PERSON && format == FORMAT.TRIGRAM) {
			return raw.substring(0, Math.min(3, raw.length())).toUpperCase();
		}
		if (type == TYPE.DATE && format == FORMAT.ISO_8601) {
			Date date = DateFormatUtil.parseGeneric(raw);
			return date == null ? raw : date.toInstant().toString();
		}
		return raw;
	}
}
