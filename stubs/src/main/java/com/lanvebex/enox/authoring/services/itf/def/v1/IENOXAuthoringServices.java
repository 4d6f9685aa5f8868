/* Stand-in for the PLM platform: product authoring service. */
package com.lanvebex.enox.authoring.services.itf.def.v1;

import java.util.Map;
import java.util.Set;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXRelationType;
import com.lanvebex.enox.common.services.itf.utility.ENOXType;

public interface IENOXAuthoringServices {

	Map<String, IENOXComponentId> createInitialComponents(IENOXContext context, Map<ENOXType, Set<String>> correlationIdsByType,
			Map<String, Map<String, IENOXProperty>> propertiesByCorrelationId, Object options);

	Map<String, IENOXInstanceId> createInstances(IENOXContext context, Map<String, ENOXRelationType> relationTypes,
			Map<String, IENOXComponentId> parents, Map<String, IENOXComponentId> children,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, Map<String, String>> extensions);

	Map<String, IENOXInstanceId> updateOrSplitInstances(IENOXContext context, Map<String, IENOXInstanceId> instances,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, Map<String, String>> extensions);

	Map<String, IENOXInstanceId> replaceInstances(IENOXContext context, Map<String, IENOXInstanceId> instances,
			Map<String, IENOXComponentId> newChildren);

	void deleteInstances(IENOXContext context, Map<String, IENOXInstanceId> instances);

	void reorderInstances(IENOXContext context, Map<String, IENOXInstanceId> instances, Map<String, IENOXComponentId> parents,
			Map<String, Map<String, IENOXProperty>> properties, Set<IENOXInstanceId> reordered);
}
