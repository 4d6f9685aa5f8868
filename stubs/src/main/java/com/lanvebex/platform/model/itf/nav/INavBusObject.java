/* Stand-in for the PLM platform: object of a navigated structure. */
package com.lanvebex.platform.model.itf.nav;

import java.util.List;

public interface INavBusObject extends INavBus {

	List<INavBusConnection> listChildren();
}
