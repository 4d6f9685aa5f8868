/* Stand-in for the PLM platform: connection of a navigated structure. */
package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnection extends INavBus {

	INavBusObject getTo();

	INavBusObject getFrom();
}
