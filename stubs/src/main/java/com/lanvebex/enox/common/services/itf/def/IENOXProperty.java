/* Stand-in for the PLM platform: named, typed property value. */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXProperty {

	enum TYPE {
		DATE, ORGANIZATION, PERSON, POSITION, STRING
	}

	enum FORMAT {
		FULL_NAME, ISO_8601, POSx16, STRING, TRIGRAM
	}

	String getPropertyName();

	TYPE getPropertyType();

	String getPropertyValue();

	String getPropertyValue(IENOXContext context, FORMAT format);
}
