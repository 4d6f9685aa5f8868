/* Stand-in for the PLM platform: property holding several values. */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXMultiValuatedProperty {

	String[] getPropertyValues(IENOXContext context, IENOXProperty.FORMAT format);
}
