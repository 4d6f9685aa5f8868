/* Stand-in for the PLM platform: a property with several values. */
package standin;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;

public class MultiProperty extends Property implements IENOXMultiValuatedProperty {

	public MultiProperty(String name, TYPE type, String[] values, FORMAT format) {
		super(name, type, values, format);
	}

	/** A position reads as its coordinates in brackets, "(1,0,...)"; other values are joined with '|'. */
	@Override
	public String getPropertyValue() {
		return getPropertyType() == TYPE.POSITION ? "(" + String.join(",", (String[]) value) + ")" : super.getPropertyValue();
	}

	@Override
	public String[] getPropertyValues(IENOXContext context, FORMAT format) {
		String[] values = ((String[]) value).clone();
		for (int i = 0; i < values.length; i++) {
			values[i] = format(values[i], format);
		}
		return values;
	}
}
