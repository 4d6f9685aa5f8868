/* Stand-in for the PLM platform: node of an expand result. */
package com.lanvebex.enox.common.services.itf.def;

import java.util.Map;

public interface IENOXNode {

	IENOXObjectId getIdentifier();

	String getLocalIdentifier();

	Map<String, IENOXProperty> getProperties();
}
