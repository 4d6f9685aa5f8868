/* Stand-in for the PLM platform: property holding several dates. */
package com.lanvebex.enox.common.services.itf.utility;

import standin.MultiProperty;

public class ENOXMultiValuatedDateProperty extends MultiProperty {

	public ENOXMultiValuatedDateProperty(String name, String[] values) {
		super(name, TYPE.DATE, values, FORMAT.ISO_8601);
	}
}
