/* Stand-in for the PLM platform: product-configuration navigation service. */
package com.lanvebex.enopsu.navigation.services.impl.v1;

import java.util.List;
import java.util.Map;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IExpandProfile;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;

import matrix.db.Context;
import standin.ProductNavigation;

public class ENOPSUNavigationServices {

	public interface NavBusProvider {

		INavBusConnection createNavBusConnection(Context context, Oxid oxid);

		INavBusObject createNavBusObject(Context context, Oxid oxid);
	}

	public interface XCADOpenServices {

		List<INavBusObject> getPrefixFromOccurences(Context context, List<INavBus> occurrence);

		INavBusObject getLeafNodeFromOccurences(Context context, List<INavBus> occurrence);

		INavBusTree expandXCADProductStructure(Context context, List<INavBus> occurrence, String configFilter, short level,
				String relationPattern, String typePattern, List<String> referenceTypes, List<String> instanceTypes);

		INavBusTree expandXCADProductStructure(Context context, List<INavBus> occurrence, String configFilter, int level);

		INavBusTree expandProductStructure(Context context, INavBusObject root, List<INavBusObject> prefix, IExpandProfile profile);
	}

	protected NavBusProvider mNavBusProvider;
	protected XCADOpenServices mPrdXCADOpenServices;

	public ENOPSUNavigationServices() {
		mNavBusProvider = ProductNavigation.NAV_BUS_PROVIDER;
		mPrdXCADOpenServices = ProductNavigation.OPEN_SERVICES;
	}

	public IENOXExpandResult lightExpandInContext(IENOXContext context, int expandLevel, List<List<IENOXObjectId>> rootPaths,
			Map<String, Object> expandOptions) throws Exception {
		throw new UnsupportedOperationException("stand-in: the product-configuration expand service overrides this");
	}
}
