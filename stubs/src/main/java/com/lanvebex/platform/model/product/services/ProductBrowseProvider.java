/* Stand-in for the PLM platform: factory of product expand profiles. */
package com.lanvebex.platform.model.product.services;

import java.util.List;

import com.lanvebex.platform.model.itf.IExpandProfile;
import com.lanvebex.platform.model.itf.nav.INavBus;

import standin.ProductNavigation;

public class ProductBrowseProvider {

	public interface ExpandProfileFactory {

		IExpandProfile getProductExpandProfile(short level, String configFilter, List<INavBus> occurrence, String relationPattern,
				String typePattern, List<String> instanceTypes, List<String> referenceTypes);

		IExpandProfile getProductExpandProfile(short level, String configFilter, String relationPattern, String typePattern,
				List<String> instanceTypes, List<String> referenceTypes);

		IExpandProfile disablePreventDuplicatesOptionOnExpandProfile(IExpandProfile profile);
	}

	public static ExpandProfileFactory getExpandProfileFactory() {
		return ProductNavigation.PROFILE_FACTORY;
	}
}
