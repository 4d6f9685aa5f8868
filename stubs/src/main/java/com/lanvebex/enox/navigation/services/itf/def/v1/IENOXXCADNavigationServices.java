/* Stand-in for the PLM platform: CAD navigation service. */
package com.lanvebex.enox.navigation.services.itf.def.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXGraphicProperties;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.utility.ENOXStreamInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXTicketInformation;

public interface IENOXXCADNavigationServices {

	Map<IENOXObjectId, Map<String, String>> getObjectsStampsAndLockStatus(IENOXContext context, List<IENOXObjectId> ids);

	IENOXExpandResult lightExpandInContext(IENOXContext context, int expandLevel, List<List<IENOXObjectId>> rootPaths,
			Map<String, Object> expandOptions);

	Map<Object, IENOXGraphicProperties> getGraphicProperties_bulk(IENOXContext context, Set<IENOXObjectId> components,
			Set<IENOXObjectId> instances, Set<List<IENOXObjectId>> paths);

	<V> Map<IENOXObjectId, V> getENOXProperties(IENOXContext context, List<? extends List<? extends IENOXObjectId>> paths,
			Map<String, List<String>> attributesByKind, Map<String, List<String>> filters, Map<String, Object> options);

	Map<String, IENOXComponentId> getENOXComponentIdsFromImportIds(IENOXContext context, List<String> importIds, String importSource);

	List<?> isXCADInstancesSynchronized(IENOXContext context, List<?> instances);

	List<?> areXCADReferencesSynchronized(IENOXContext context, List<IENOXComponentId> references, String relationship);

	Map<IENOXComponentId, Boolean> isWorkingUnderChange(IENOXContext context, List<IENOXComponentId> components);

	Map<IENOXComponentId, Boolean> isConfigured(IENOXContext context, List<IENOXComponentId> components);

	IENOXComponentId getXCADFamily(IENOXContext context, IENOXComponentId item);

	List<IENOXComponentId> getXCADFamilyItems(IENOXContext context, IENOXComponentId family);

	Map<ENOXTicketInformation, List<ENOXStreamInformation>> checkOutXCADFilesForMultipleTickets(IENOXContext context,
			Map<IENOXComponentId, List<ENOXStreamInformation>> streamsByComponent, boolean lock);
}
