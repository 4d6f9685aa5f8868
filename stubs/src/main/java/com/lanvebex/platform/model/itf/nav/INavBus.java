/* Stand-in for the PLM platform: element of a navigated structure. */
package com.lanvebex.platform.model.itf.nav;

public interface INavBus {
}
