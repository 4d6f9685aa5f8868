/* Stand-in for the PLM platform: result of an expand. */
package com.lanvebex.enox.common.services.itf.def;

import java.util.List;
import java.util.Map;

public interface IENOXExpandResult {

	List<IENOXNode> getExpandNodes();

	Map<String, IENOXNode> getExpandNodesByLocalIds();

	List<IENOXPath> getExpandPath();
}
