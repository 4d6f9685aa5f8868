/* Stand-in for the PLM platform: node of an expand result. */
package com.lanvebex.enox.common.services.itf.utility;

import java.util.Map;

import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;

public class ENOXNode implements IENOXNode {

	private final IENOXObjectId identifier;
	private final String localIdentifier;
	private final Map<String, IENOXProperty> properties;

	public ENOXNode(IENOXObjectId identifier, String localIdentifier, Map<String, IENOXProperty> properties) {
		this.identifier = identifier;
		this.localIdentifier = localIdentifier;
		this.properties = properties;
	}

	@Override
	public IENOXObjectId getIdentifier() {
		return identifier;
	}

	@Override
	public String getLocalIdentifier() {
		return localIdentifier;
	}

	@Override
	public Map<String, IENOXProperty> getProperties() {
		return properties;
	}
}
