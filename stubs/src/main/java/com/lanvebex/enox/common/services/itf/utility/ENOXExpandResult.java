/* Stand-in for the PLM platform: result of an expand, as nodes and paths. */
package com.lanvebex.enox.common.services.itf.utility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;

public class ENOXExpandResult implements IENOXExpandResult {

	private final List<IENOXNode> nodes;
	private final List<IENOXPath> paths;

	public ENOXExpandResult(List<IENOXNode> nodes, List<IENOXPath> paths) {
		this.nodes = nodes;
		this.paths = paths;
	}

	@Override
	public List<IENOXNode> getExpandNodes() {
		return nodes;
	}

	@Override
	public Map<String, IENOXNode> getExpandNodesByLocalIds() {
		Map<String, IENOXNode> byLocalId = new LinkedHashMap<String, IENOXNode>();
		for (IENOXNode node : nodes) {
			byLocalId.put(node.getLocalIdentifier(), node);
		}
		return byLocalId;
	}

	@Override
	public List<IENOXPath> getExpandPath() {
		return paths;
	}
}
