/* Stand-in for the PLM platform: lookup of object identities by physical id. */
package com.lanvebex.platform.model.itf;

import java.util.List;

import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;

public interface IOxidService {

	List<Oxid> getOxidsFromPids(Context context, List<String> physicalIds);

	Oxid getOxidFromPid(Context context, String physicalId);
}
