package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXMultiValuatedDateProperty;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.util.DateFormatUtil;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Flattens database property results into one string map per object id. Results from every call
 * collect in a single map held by the instance.
 */
public class DBENOXProperty{

	private static final XLogger mLogger = XLoggerFactory.getXLogger(DBENOXProperty.class);
	/**
	 * Never cleared, so repeated calls on one instance merge their results, and a later map for
	 * the same object id replaces the earlier one.
	 */
	private Map<IENOXObjectId,Map<String,String>> lPropertiesMap = new HashMap<IENOXObjectId,Map<String,String>>();

	/**
	 * Retrieves the processed properties.
	 *
	 * @return Map<ENOXObjectId,Properties>
	 *
	 */
	public Map<IENOXObjectId,Map<String,String>> getPropertiesMap()
	{
		// Returns the live map, so later processing also shows up in a map the caller already
		// holds.
		return lPropertiesMap;
	}

	/**
	 * Processes Properties retrieved from DB call.
	 * 
	 * @param dbProperties The Properties Map.
	 * @param localIdMap The Local Ids Map.
	 * @param displayNamesList The Display Names List.
	 * @param hiddenNameList The Hidden Names List.
	 * @param reqNameList The Requested Names List.
	 * @param xCADContext The xCAD Context.
	 * @param dthumbPath The prefix prepended to icon and thumbnail values.
	 * @throws Exception.
	 *
	 */
	public void processProperties(Map<IENOXObjectId,Map<String,Object>> dbProperties, Map<String,String> localIdMap,
			List<String> displayNamesList,List<String> hiddenNameList, Set<String> reqNameList, IENOXContext xCADContext,String dthumbPath) throws Exception {

		mLogger.debug("DBENOXProperty process_DB_Prop.......");
		Iterator<IENOXObjectId> objIdkeys = dbProperties.keySet().iterator();
		Map<String,String> propertiesMap = null;
		Map<String,IENOXProperty>  internalAttributesMap= null;
		Map<String,IENOXProperty>  userAttributesMap= null;

		while (objIdkeys.hasNext()) {

			IENOXObjectId iENOXObj = objIdkeys.next();
			// Each object gets a fresh map, so nothing carries over between objects.
			propertiesMap = new HashMap<String,String>();

			String publicId = iENOXObj.getPublicId();
			// "resourceid" is always present; "did" is added only when localIdMap knows this
			// public id.
			propertiesMap.put("resourceid", publicId);

			if(localIdMap != null && localIdMap.containsKey(publicId))
			{
				propertiesMap.put("did", localIdMap.get(publicId));
			}


			// The per-object map must be non-null. This runs outside the per-property try, so a
			// failure here aborts the whole call.
			internalAttributesMap = (Map<String, IENOXProperty>) dbProperties.get(iENOXObj).get("InternalAttributes");
			userAttributesMap=(Map<String, IENOXProperty>) dbProperties.get(iENOXObj).get("UserAttributes");


			// User attributes are added after internal ones, so the user attribute wins when both
			// carry the same key.
			Map<String,IENOXProperty> combinedProp=new HashMap<String,IENOXProperty>();

			if(null!=internalAttributesMap)
				combinedProp.putAll(internalAttributesMap);

			if(null!=userAttributesMap)
				combinedProp.putAll(userAttributesMap);

			for (Entry<String, IENOXProperty> property : combinedProp.entrySet()) {

				IENOXProperty iENPropertyValue = property.getValue();
				String lPropVal = null;

				// The filter and the output key both use the property's own name, not its key in
				// combinedProp.
				String propName = iENPropertyValue.getPropertyName();

				//only fetch properties that are displayed, hidden or requested

				if(!displayNamesList.contains(propName) && !hiddenNameList.contains(propName) && !reqNameList.contains(propName))
					continue;

				// Per-property try: a property that fails is logged and skipped, and the rest of
				// the object is still processed.
				try {

					if(iENPropertyValue.getPropertyType().equals(IENOXProperty.TYPE.DATE)) { 

						// Code added for Multi-Valued Date Property
						if(iENPropertyValue instanceof ENOXMultiValuatedDateProperty) {
							// Blank or null entries are dropped. If no value is left, lPropVal
							// stays null and the property is not stored.
							String[] dateProperties = ((ENOXMultiValuatedDateProperty)iENPropertyValue).getPropertyValues(xCADContext,IENOXProperty.FORMAT.STRING);
							jakarta.json.JsonArray jsonArray = null;
							if(null != dateProperties) {
								if(dateProperties.length > 0) {
									JsonArrayBuilder jsonArrayBuilder = Json.createBuilderFactory(null).createArrayBuilder();
									int validValueCount = 0;
									for(int indexInner = 0 ; indexInner < dateProperties.length ; indexInner++) {
										String dateValue = dateProperties[indexInner];
										if(dateValue != null && dateValue.trim().length()>0) {
											dateValue=getISODateString(dateValue);
											jsonArrayBuilder.add(dateValue); 
											validValueCount++;
										}
									}
									if(validValueCount > 0) {
										jsonArray = jsonArrayBuilder.build();
										lPropVal = jsonArray.toString();
									}
								}
							}}
						else{

							// Only values containing both "@" and "GMT" are converted here; the
							// others are requested again in ISO_8601 format. A null value throws
							// and ends up in the catch below.
							lPropVal=iENPropertyValue.getPropertyValue();
							//If String is already in legacy date format
							if(lPropVal.contains("@") && lPropVal.contains("GMT")){//Date : Legacy model date format
								lPropVal=this.getISODateString(lPropVal);
							}else{
								lPropVal = iENPropertyValue.getPropertyValue(xCADContext, IENOXProperty.FORMAT.ISO_8601);
							} 
						}
					}

					else if(iENPropertyValue.getPropertyType().equals(IENOXProperty.TYPE.PERSON)) {

						lPropVal = iENPropertyValue.getPropertyValue(xCADContext, IENOXProperty.FORMAT.FULL_NAME);

						// The owner also gets its trigram under the separate "owner" key, but only
						// when "owner" is in one of the three lists.
						if(propName.equals(ENOXDeclarations.sOwner) && (displayNamesList.contains("owner") || hiddenNameList.contains("owner") || reqNameList.contains("owner")))
						{//Let us get the trigram info with this property
							propertiesMap.put("owner", iENPropertyValue.getPropertyValue(xCADContext, IENOXProperty.FORMAT.TRIGRAM));
						}

					}
					else if(iENPropertyValue.getPropertyType().equals(IENOXProperty.TYPE.ORGANIZATION)) {

						lPropVal = iENPropertyValue.getPropertyValue(xCADContext, IENOXProperty.FORMAT.STRING);

					}

					else if(iENPropertyValue instanceof IENOXMultiValuatedProperty && !(propName.equals(ENOXDeclarations.sPosition))) {
						String[] multiValuedProperty = ((IENOXMultiValuatedProperty)iENPropertyValue).getPropertyValues(xCADContext, IENOXProperty.FORMAT.STRING);
						jakarta.json.JsonArray jsonArray = null;
						if(null != multiValuedProperty) {
							if(multiValuedProperty.length > 0) {
								JsonArrayBuilder jsonArrayBuilder = Json.createBuilderFactory(null).createArrayBuilder();
								int validValueCount = 0;
								for(int indexInner = 0 ; indexInner < multiValuedProperty.length ; indexInner++) {
									if(multiValuedProperty[indexInner] != null && multiValuedProperty[indexInner].trim().length()>0) {
										jsonArrayBuilder.add(multiValuedProperty[indexInner]);
										validValueCount++;
									}
								}
								if(validValueCount > 0) {
									jsonArray = jsonArrayBuilder.build();
									lPropVal = jsonArray.toString();
								}
							}
						}
					} 
					else if (propName.equals(ENOXDeclarations.sStatus)){
						// The policy is looked up by its key in combinedProp. For example, policy
						// "P" and status "S" give "P.S"; without a policy the result is just "S".
						IENOXProperty policyProp = combinedProp.get(ENOXDeclarations.sPolicy);
						lPropVal=policyProp!=null ? (policyProp.getPropertyValue()+".") : "";
						lPropVal +=iENPropertyValue.getPropertyValue();
					}

					else{

						lPropVal = iENPropertyValue.getPropertyValue();
						// An empty CAD master value is replaced by a fixed default. A null value
						// throws and the property is skipped.
						if(propName.equals(ENOXDeclarations.sCADMaster) && lPropVal.isEmpty()){
							lPropVal=ENOAuthNavDeclaration.DEFAULT_CADMASTER_VALUE;
						}

					}

					// A null value stores nothing, so the key is absent rather than empty.
					if(null == lPropVal) {
						mLogger.debug("DBEnoxPrp-" + propName + "=empty");
					}
					else {
						// Only icon and thumbnail values get the prefix. For example, "/t/" and
						// "a.png" give "/t/a.png".
						lPropVal=((propName.equals(ENOXDeclarations.sIcon) || propName.equals(ENOXDeclarations.sThumbnail_2D))?dthumbPath:"") + lPropVal;
						//remove parentheses
						if(propName.equals(ENOXDeclarations.sPosition))
							lPropVal=lPropVal.replaceAll("[\\p{Ps}\\p{Pe}]", "");	
						propertiesMap.put(propName,lPropVal);
					}


				}
				catch(Exception e) {

					mLogger.error("DBEnoxPrp-process-ProertiesMap process error:"+e.getMessage());
					e.printStackTrace();
				}
			}
			// Stored even when only "resourceid" survived the filtering.
			lPropertiesMap.put(iENOXObj, propertiesMap);

		}

	}


	/**
	 * Retrieves Properties from DB Call.
	 * 
	 * @param xCADContext The xCAD Context.
	 * @param resultENOXObjidPath The Path to be queried thru DB call to get properties.
	 * @param clsf The clsf Map.
	 * @param in_Filters The Filters to be applied for DB call.
	 * @param option The options passed to the DB call.
	 * @param ws The object of IENOXXCADNavigationServices using which getENOXProperties is called from process. 
	 * @param localIdMap The Local Ids Map.
	 * @param displayNamesList The Display Names List.
	 * @param hiddenNameList The Hidden Names List.
	 * @param reqNameList The Requested Names List.
	 * @param curdirThumbPath The Current Directory Thumbnail Path.
	 * @return lPropertiesMap.
	 * @throws Exception.
	 *
	 */
	public Map<IENOXObjectId,Map<String,String>> getPropMap(IENOXContext xCADContext, List<List<IENOXObjectId>> resultENOXObjidPath,
			Map<String,List<String>> clsf,
			Map<String,List<String>> in_Filters,	
			Map<String,Object> option, IENOXXCADNavigationServices ws, Map<String,String> localIdMap,
			List<String> displayNamesList,List<String> hiddenNameList, Set<String> reqNameList,String curdirThumbPath) throws Exception {

		Map<IENOXObjectId,Map<String,Object>> dbProperties = new HashMap<>();

		//Resolve the properties
		mLogger.entry(CVProgressiveExpand.class);
		ProfilerRegistry pReg = ProfilerRegistry.getThreadContextInstance();
		Profiler profiler = new Profiler(this.getClass().getName());
		if(null != pReg)
			profiler.registerWith(pReg);
		if(null != profiler)
			profiler.setLogger(mLogger);

		try {
			if(null != profiler) profiler.start(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_EXPAND_V2_PROGRESSIVE);

			if(null != profiler) profiler.startNested(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_GET_PROPERTIES);
			dbProperties = ws.getENOXProperties(xCADContext, resultENOXObjidPath, clsf, in_Filters, option);

			// A null or empty service result leaves lPropertiesMap unchanged.
			if(dbProperties != null && !dbProperties.isEmpty()) {
				mLogger.debug("3-28-DBENox-getENOXProperties total:"+dbProperties.size());
				processProperties(dbProperties,localIdMap,displayNamesList,hiddenNameList,reqNameList,xCADContext,curdirThumbPath);
				mLogger.debug("3-28-DBEnox-processProperties-map:"+lPropertiesMap.size());
			}

		}

		catch(Exception e) {

			// Errors are logged and passed on to the caller.
			mLogger.catching(e);
			mLogger.error("DBEnox getPropMap error:"+e.getMessage());
			throw e;
		}

		finally
		{
			// Stops and logs the profiler on every exit path.
			if(null != profiler) profiler.stop().log();
		}
		return lPropertiesMap;
	}
	
	/**
	 * Retrieve ISO date string value from its legacy string value
	 * @param jdate the date string, possibly in legacy format
	 * @return the ISO 8601 string, or the input if it is not a legacy date
	 * @throws Exception
	 */
	private String getISODateString(String jdate) throws Exception{
		String idate=jdate;
		// Input without the legacy markers is returned unchanged.
		if(jdate.contains("@") && jdate.contains("GMT")){//Date : Legacy model date format
			java.util.Date gendate=DateFormatUtil.parseGeneric(jdate);
			if(gendate!=null){
				// Integer division by 1000 drops the milliseconds. Instant.toString then prints
				// UTC with a trailing Z and no fraction.
				Long epochSeconds = new Long(gendate.getTime()/1000);
				if ( epochSeconds != null) {
					Instant instant = Instant.ofEpochSecond(epochSeconds);
					idate=instant.toString();
				}
			}
		} 
		return idate;
	}

}
