/* Stand-in for the PLM platform: result tree of a product structure expand. */
package com.lanvebex.platform.model.itf.nav;

import java.util.List;
import java.util.Set;

public interface INavBusTree {

	List<INavBus> getAll();

	Set<INavBusObject> getNodeSet();

	List<List<INavBus>> getOccurrences();

	INavBusObject getTreeRoot();
}
