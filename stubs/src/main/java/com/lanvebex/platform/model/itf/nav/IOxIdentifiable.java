/* Stand-in for the PLM platform: element that carries an object identity. */
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {

	Oxid getOxid();
}
