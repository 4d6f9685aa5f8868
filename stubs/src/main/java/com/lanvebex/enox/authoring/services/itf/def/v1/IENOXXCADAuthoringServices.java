/* Stand-in for the PLM platform: CAD authoring service. */
package com.lanvebex.enox.authoring.services.itf.def.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXTicketInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXType;

public interface IENOXXCADAuthoringServices {

	<V> Map<ENOXTicketInformation, List<V>> preCheckInXCADNodeFilesWithDO(IENOXContext context, Map<ENOXType, Integer> fileCountByType);

	String updateInstancesStampsInMappingTable(IENOXContext context, String mappingTable, Map<IENOXInstanceId, String> stamps);

	void synchronizeReferences(IENOXContext context, List<IENOXComponentId> references);

	void checkInXCADFilesForMultipleTickets(IENOXContext context, Map<String, ?> streamsByTicket);

	void changeComponentsMaturity(IENOXContext context, Map<IENOXComponentId, String> maturities, Map<Object, Object> options);

	void changeComponentsCS(IENOXContext context, Map<IENOXComponentId, String> collabSpaces);

	Map<String, Object> reviseComponentsBulkPerType(IENOXContext context, Map<ENOXType, Set<IENOXComponentId>> componentsByType);

	Map<String, IENOXComponentId> createInitialXCADComponents(IENOXContext context, Map<ENOXType, Set<String>> correlationIdsByType,
			Map<String, Map<String, IENOXProperty>> properties, Map<String, String> names, Map<String, Set<String>> itemsByFamily,
			Map<String, IENOXComponentId> subComponents);

	void updateXCADComponents(IENOXContext context, Map<String, IENOXComponentId> components, Map<String, ENOXType> types,
			Map<String, String> renames, Map<String, Map<String, IENOXProperty>> added, Map<String, Set<String>> removed,
			Map<String, Map<String, String>> parentToChildLinks);

	void convertProdToPart(IENOXContext context, List<IENOXComponentId> products, String targetFormat);
}
