/* Stand-in for the PLM platform: product navigation service. */
package com.lanvebex.enox.navigation.services.itf.def.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

public interface IENOXNavigationServices {

	<V> Map<IENOXObjectId, V> getENOXProperties(IENOXContext context, List<? extends List<? extends IENOXObjectId>> paths,
			Map<String, List<String>> attributesByKind, Map<String, List<String>> filters, Map<String, Object> options);

	<V> Map<IENOXObjectId, V> getENOXProperties(IENOXContext context, Set<? extends IENOXObjectId> ids,
			Map<String, List<String>> attributesByKind, Map<String, List<String>> filters, Map<String, Object> options);
}
