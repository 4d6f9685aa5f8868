package com.lanvebex.enoauth.ps.utils;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * POJO class encapsulating information about mapping provided by client for
 * further initialization for ProvisioningService.
 */
public class MappingData {
	/**
	 * All fields stay null until fromJson finds their keys.
	 */
	private String correlationId = null;
	private String mappingTable = null;
	private List<String> instanceIdsToUpdateStamp = null;

	/**
	 * Logger instance.
	 */
	private static final XLogger mLogger = XLoggerFactory.getXLogger(MappingData.class);

	/**
	 * Returns correlation id used for internal identifications and associations.
	 * 
	 * @return correlation id used for internal identifications and associations.
	 */
	public String getCorrelationId() {
		return correlationId;
	}

	/**
	 * Returns table of mappings.
	 * 
	 * @return table of mappings
	 */
	public String getMappingTable() {
		return mappingTable;
	}

	/**
	 * Returns list of Instances ids to update the BW topology
	 * 
	 * @return List of Instances ids to security stamp
	 */

	public List<String> getInstancesIds() {
		return instanceIdsToUpdateStamp;
	}

	/**
	 * Updates table of mappings with given value.
	 * 
	 * @param mappingTable
	 *            new value of table of mappings.
	 */
	public void setMappingTable(String mappingTable) {
		this.mappingTable = mappingTable;
	}

	/**
	 * Decodes input information from JsonObject into this object.
	 * 
	 * @param object
	 *            input JSON object
	 */
	public void fromJson(JsonObject object) {
		mLogger.debug("Paring input JSON : {}", object);
		if (object.containsKey(ENOPartSupplyDeclaration.CORRELATION_ID)) {
			correlationId = object.getString(ENOPartSupplyDeclaration.CORRELATION_ID);
		}
		if (object.containsKey(ENOPartSupplyDeclaration.MAPPING_DATA)) {
			mappingTable = object.getString(ENOPartSupplyDeclaration.MAPPING_DATA);
			
		}
		// Flattens the instanceids arrays of every element in order, keeping duplicates. Example:
		// [{"instanceids":["a","b"]},{"instanceids":["c"]}] gives [a, b, c]. An element without
		// instanceids is logged and skipped.
		if (object.containsKey(ENOPartSupplyDeclaration.INSTANCES)) {
			// The list is created whenever the instances key exists, so an empty array gives an
			// empty list; a missing key leaves getInstancesIds returning null.
			instanceIdsToUpdateStamp = new ArrayList<String>();
			JsonArray instances = object.getJsonArray(ENOPartSupplyDeclaration.INSTANCES);
			if (null != instances)
				mLogger.debug("instances found in input JSON : {}",instances.size() );

			for (int i = 0; i < instances.size(); i++) {
				mLogger.debug("processing instance # {}", i );
				JsonObject instance = instances.getJsonObject(i);
				if (instance.containsKey(ENOPartSupplyDeclaration.INSTANCE_IDS)) {
					JsonArray jsonArr = instance.getJsonArray(ENOPartSupplyDeclaration.INSTANCE_IDS);
					for (int j = 0; j < jsonArr.size(); j++) {
						String instanceId = jsonArr.getString(j);
						mLogger.debug("processing instance with id {}", instanceId );
						instanceIdsToUpdateStamp.add(instanceId);
					}
				} else {
					mLogger.warn("instanceids element not found in input json!!!");
				}
			}
		} else {
			mLogger.warn("instances element not found in input json!!!");
		}
	}

	/**
	 * Encodes information from this object to JSON object and stores is to provided
	 * JsonObjectBuilder.
	 * 
	 * @param job
	 *            JsonObjectBuilder to create JsonObject
	 */
	public void toJson(JsonObjectBuilder job) {
		// Both values must be non-null because the builder rejects null values. The instance ids
		// are not written.
		job.add(ENOPartSupplyDeclaration.CORRELATION_ID, correlationId);
		job.add(ENOPartSupplyDeclaration.MAPPING_DATA, mappingTable);
	}

}
