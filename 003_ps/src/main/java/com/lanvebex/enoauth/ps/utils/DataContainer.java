/*
 * Turns a provisioning request JSON into lists of ENOInstanceWrapper grouped by operation key, and
 * checks a license flag before each of the create, update, replace and delete groups. It also
 * picks up a taskId and the asyncMode and waitingTime fields inherited from AsyncData. init reads
 * the groups in a fixed order and converts each array element through
 * convertJsonInstanceToENOInstanceWrapper, then reads taskId and finally the async fields. toJson
 * writes back only taskId and the async fields, which is how PSAsyncTaskManager builds its
 * not-done answer.
 */
package com.lanvebex.enoauth.ps.utils;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Container class to store information about proposed by user modifications to
 * be performed on topology.
 */
public class DataContainer extends AsyncData {

	/**
	 * Keys are the operation names as found in the request. A key is present only if the request
	 * had it, and each list keeps the JSON array order.
	 */
	public Map<String, List<ENOInstanceWrapper>> instancesWrappersPerOperation;
	/**
	 * Stays null unless the request carries a string taskId, and toJson omits it when null.
	 */
	public String taskId;
	private Map<String, String> fileMap = null;

	/**
	 * Basic constructor to create instance and init its internal objects.
	 */
	public DataContainer() {
		super();
		instancesWrappersPerOperation = new HashMap<String, List<ENOInstanceWrapper>>();
		taskId = null;
	}
	
	/**
	 * Decode proposed by user security information related to possible
	 * modification to be performed on topology (create, replace, update, delete
	 * operations) from incoming request.
	 * 
	 * @param object input JSON object
	 * @param context Matrix context to access data.
	 * @throws Exception In case of licensing error
	 */
	public void init(JsonObject object, Context context, Map<String,Boolean> licenseMap) throws Exception {
		// licenseMap must hold an entry for every license that an operation present in the request
		// asks for, because a missing entry unboxes to null and throws NullPointerException.
		// Groups are read in the order create, update, replace, delete, existing, so when a later
		// check or conversion throws, the earlier groups are already in the map.
		if (object.containsKey(ENOPartSupplyDeclaration.CREATE_OPERATION)) {
			// Creating instances needs LICENSE_PRODUCE_INSTANCE, while the update, replace and
			// delete groups below all need LICENSE_MODIFY_INSTANCE.
			if(licenseMap.get(ENOPartSupplyDeclaration.LICENSE_PRODUCE_INSTANCE)) {
				JsonArray arr = object.getJsonArray(ENOPartSupplyDeclaration.CREATE_OPERATION);
				ArrayList<ENOInstanceWrapper> list = new ArrayList<ENOInstanceWrapper>();
				// The list is stored before it is filled, so if converting the third element
				// throws, the map keeps a list holding the first two.
				instancesWrappersPerOperation.put(ENOPartSupplyDeclaration.CREATE_OPERATION, list);
				for (int i = 0; i < arr.size(); i++) {
					ENOInstanceWrapper enoInstanceWrapper = convertJsonInstanceToENOInstanceWrapper(
							arr.getJsonObject(i), context);
					list.add(enoInstanceWrapper);
				}
			}else {
				throw new ENOPartSupplyExceptions.AuthenticationException(ENOPartSupplyResourceHandler.buildNlsMessage(context, "ENOPartSupply.ErrorMessage.CheckLicense.CreateInstances"));					
			}
			

		}
		if (object.containsKey(ENOPartSupplyDeclaration.UPDATE_OPERATION)) {
			if(licenseMap.get(ENOPartSupplyDeclaration.LICENSE_MODIFY_INSTANCE)) {
			JsonArray arr = object.getJsonArray(ENOPartSupplyDeclaration.UPDATE_OPERATION);
			ArrayList<ENOInstanceWrapper> list = new ArrayList<ENOInstanceWrapper>();
			instancesWrappersPerOperation.put(ENOPartSupplyDeclaration.UPDATE_OPERATION, list);
			for (int i = 0; i < arr.size(); i++) {
				ENOInstanceWrapper enoInstanceWrapper = convertJsonInstanceToENOInstanceWrapper(
						arr.getJsonObject(i), context);
				list.add(enoInstanceWrapper);
			}
		}else {
			throw new ENOPartSupplyExceptions.AuthenticationException(ENOPartSupplyResourceHandler.buildNlsMessage(context, "ENOPartSupply.ErrorMessage.CheckLicense.ModifyInstances"));					
		}
		}
		if (object.containsKey(ENOPartSupplyDeclaration.REPLACE_OPERATION)) {
			if(licenseMap.get(ENOPartSupplyDeclaration.LICENSE_MODIFY_INSTANCE)) {
			JsonArray arr = object.getJsonArray(ENOPartSupplyDeclaration.REPLACE_OPERATION);
			ArrayList<ENOInstanceWrapper> list = new ArrayList<ENOInstanceWrapper>();
			instancesWrappersPerOperation.put(ENOPartSupplyDeclaration.REPLACE_OPERATION, list);
			for (int i = 0; i < arr.size(); i++) {
				ENOInstanceWrapper enoInstanceWrapper = convertJsonInstanceToENOInstanceWrapper(
						arr.getJsonObject(i), context);
				list.add(enoInstanceWrapper);
			}}else {
				throw new ENOPartSupplyExceptions.AuthenticationException(ENOPartSupplyResourceHandler.buildNlsMessage(context, "ENOPartSupply.ErrorMessage.CheckLicense.ModifyInstances"));					
			}
		}
		if (object.containsKey(ENOPartSupplyDeclaration.DELETE_OPERATION)) {
			if(licenseMap.get(ENOPartSupplyDeclaration.LICENSE_MODIFY_INSTANCE)) {
			JsonArray arr = object.getJsonArray(ENOPartSupplyDeclaration.DELETE_OPERATION);
			ArrayList<ENOInstanceWrapper> list = new ArrayList<ENOInstanceWrapper>();
			instancesWrappersPerOperation.put(ENOPartSupplyDeclaration.DELETE_OPERATION, list);
			for (int i = 0; i < arr.size(); i++) {
				ENOInstanceWrapper enoInstanceWrapper = convertJsonInstanceToENOInstanceWrapper(
						arr.getJsonObject(i), context);
				list.add(enoInstanceWrapper);
			}}else {
				throw new ENOPartSupplyExceptions.AuthenticationException(ENOPartSupplyResourceHandler.buildNlsMessage(context, "ENOPartSupply.ErrorMessage.CheckLicense.ModifyInstances"));					
			}
		}

		// Existing instances are read without any license check.
		if (object.containsKey(ENOPartSupplyDeclaration.EXISTING)) {
			JsonArray arr = object.getJsonArray(ENOPartSupplyDeclaration.EXISTING);
			ArrayList<ENOInstanceWrapper> list = new ArrayList<ENOInstanceWrapper>();
			instancesWrappersPerOperation.put(ENOPartSupplyDeclaration.EXISTING, list);
			for (int i = 0; i < arr.size(); i++) {
				ENOInstanceWrapper enoInstanceWrapper = convertJsonInstanceToENOInstanceWrapper(
						arr.getJsonObject(i), context);
				list.add(enoInstanceWrapper);
			}
		}

		JsonValue jsonValue = object.get("taskId");
		// A missing key gives null, and a number or other non-string value fails the instanceof
		// test, so in both cases taskId keeps its value.
		if (jsonValue instanceof JsonString) {
			taskId = ((JsonString) jsonValue).getString();
		}

		// Read last, so an error in the async fields surfaces only after all instance groups were
		// converted.
		super.fromJson(object);
	}

	/**
	 * Encode information from this object to JSON object and stores is to provided JsonObjectBuilder.
	 * @param job JsonObjectBuilder to create JsonObject
	 */
	@Override
	public void toJson(JsonObjectBuilder job) {

		if (taskId != null) {
			job.add("taskId", taskId);
		}
		super.toJson(job);
	}

	/*
	 * Performs decode of particular part of information from JSON object into separate JSON object for further processing.  
	 */
	private ENOInstanceWrapper convertJsonInstanceToENOInstanceWrapper(JsonObject jsonObject, Context context) throws Exception {
		// correlationid is mandatory, since getString throws when it is absent or not a string.
		// Every other field below is optional and stays null when missing.
		String correlationId = jsonObject.getString(ENOPartSupplyDeclaration.CORRELATION_ID);
		String instanceId = null;
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.INSTANCE_ID)) {
			instanceId = jsonObject.getString(ENOPartSupplyDeclaration.INSTANCE_ID);
		}
		String parentId = null;
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.PARENT_ID)) {
			parentId = jsonObject.getString(ENOPartSupplyDeclaration.PARENT_ID);
		}
		String childId = null;
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.CHILD_ID)) {
			childId = jsonObject.getString(ENOPartSupplyDeclaration.CHILD_ID);
		}
		String title = null;
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.TITLE)) {
			title = jsonObject.getString(ENOPartSupplyDeclaration.TITLE);
		}
		String description = null;
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.DESCRIPTION)) {
			description = jsonObject.getString(ENOPartSupplyDeclaration.DESCRIPTION);
		}

		String order = null;
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.ORDER)) {
			order = jsonObject.getString(ENOPartSupplyDeclaration.ORDER);
		}
		// position must be an array of exactly 16 strings. An array of 12 elements throws the
		// localized InvalidInput.PositionFormat error with the correlationId as its $1 parameter,
		// and a non-string element makes getString throw.
		String position[] = null;
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.POSITION)) {
			JsonArray positionAsArray = jsonObject.getJsonArray(ENOPartSupplyDeclaration.POSITION);
			if (positionAsArray.size() == 16) {
				position =  new String[16];
				for(int i=0;i < positionAsArray.size();i++) {
					position[i] = positionAsArray.getString(i);
				}
			}else {
				throw new ENOPartSupplyExceptions.AuthenticationException(ENOPartSupplyResourceHandler.buildNlsMessage(context, "ENOPartSupply.ErrorMessage.InvalidInput.PositionFormat",correlationId));					
			}
		}
		Map<String, String> userAttributesMap = null;
		// Every attribute value must be a JSON string, since getString throws otherwise. An empty
		// object gives an empty map, and an absent key a null map.
		if (jsonObject.containsKey(ENOPartSupplyDeclaration.USER_ATTRIBUTES)) {
			JsonObject attributesAsObject = jsonObject.getJsonObject(ENOPartSupplyDeclaration.USER_ATTRIBUTES);
			userAttributesMap = new HashMap<String, String>();
			for (Map.Entry<String, JsonValue> next : attributesAsObject.entrySet()) {
				String key= next.getKey();
				userAttributesMap.put(key, attributesAsObject.getString(key));
			}
		}

		String type=null;
		if(jsonObject.containsKey(ENOPartSupplyDeclaration.TYPE)) {
			type = jsonObject.getString(ENOPartSupplyDeclaration.TYPE);
		}
		// position comes before order here, matching the constructor's parameter order.
		return new ENOInstanceWrapper(correlationId, instanceId, parentId, childId, title,
				description, position, order, userAttributesMap, type);

	}

}
