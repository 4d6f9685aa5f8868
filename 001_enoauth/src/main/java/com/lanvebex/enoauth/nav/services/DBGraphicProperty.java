/*
 * Fetches graphic properties in bulk on a background thread and turns them into strings.
 * Per-component and per-instance values are written into the caller's prpMap, which is changed in
 * place. Results for whole id paths go into a separate map keyed by the path's ids. getData stores
 * the three id sets in fields before starting the task, and processPGP iterates those fields
 * rather than its arguments. Calling processPGP before getData has set them therefore throws a
 * NullPointerException on the null set.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXGraphicProperties;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.utility.ENOXGraphicProperties;
import com.lanvebex.enox.common.services.itf.utility.ENOXGraphicProperties.GraphicPropertyType;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class DBGraphicProperty {
	private Set<IENOXObjectId> mComponentsSet;
	private Set<IENOXObjectId> mInstancesSet;
	private Set<List<IENOXObjectId> > mPathCombinations;
	/**
	 * Rebuilt on each processPGP call. Keys are lists of local ids, or of public ids when no local
	 * id could be mapped; values map occurrence attribute names to strings.
	 */
	private Map<List<String>,Map<String,String>> mPgpOccurrences;//map of map

	public CompletableFuture<Map<List<String>, Map<String, String>>> getData(
			IENOXContext xCADContext, Set<IENOXObjectId> componentsSet,
			Set<IENOXObjectId> instancesSet,
			Set<List<IENOXObjectId>> idPaths, Set<String> displayNamesList,
			Map<IENOXObjectId, Map<String, String>> prpMap,
			Map<String, String> idPubToLocal, boolean bLocalIds,
			IENOXXCADNavigationServices ws) throws Exception {
		this.mComponentsSet=componentsSet;
		this.mInstancesSet=instancesSet;
		this.mPathCombinations=idPaths;
		try{
			// The task runs on the common pool. The outer catch only sees exceptions thrown while
			// scheduling, not failures inside the task.
			return CompletableFuture.supplyAsync(() ->{
				Map<Object,IENOXGraphicProperties> graphicProperties= null;
				Map<List<String>,Map<String,String>> pgpResult = null;
				try {
					graphicProperties=ws.getGraphicProperties_bulk(xCADContext,componentsSet,instancesSet,idPaths);
					pgpResult=this.processPGP(graphicProperties,displayNamesList,prpMap,idPubToLocal, bLocalIds);
				} catch (Exception e) {
					// Any failure of the bulk call or of processing completes the future
					// exceptionally with this IllegalStateException; only the original message is
					// carried over.
					throw new IllegalStateException("xCAD getPGPs Call: " + e.getMessage());
				}
				return pgpResult;
			});
		}catch(Exception exec){
			throw new Exception("xCAD getPGPs call failed:"+exec.getMessage());
		}
	}

	/**
	 * Makes three passes over graphicProperties, whose keys are single object ids for the first
	 * two passes and id lists for the third. Component values get "bo." keys, instance values get
	 * "ro." keys, and path values go into a fresh occurrence map.
	 */
	public Map<List<String>, Map<String, String>> processPGP(Map<Object,IENOXGraphicProperties> graphicProperties,
			Set<String> displayNamesList,
			Map<IENOXObjectId,Map<String,String>> prpMap,
			Map<String,String> idPubToLocal,
			boolean bLocalIds){
		ENOXGraphicProperties pgp;
		Map<String,String> occurrence=null;
		List<String> lIds ;
		List<String> lPublicIdPath;
		String value;
		mPgpOccurrences= new HashMap<List<String>, Map<String,String>>();
		// Every component or instance that has a result must already have an entry in prpMap, or
		// get(id).put throws.
		for(IENOXObjectId componentId:mComponentsSet){
			pgp= (ENOXGraphicProperties) graphicProperties.get(componentId);
			if(null==pgp)
				continue;

			// Name matching is case-sensitive: "Color" and "color" are both accepted, but only
			// "Opacity" is. The inheritance value is written whenever color or opacity is
			// requested.
			if(displayNamesList.contains("Color") || displayNamesList.contains("color") || 
					displayNamesList.contains("Opacity")){
				//inherit color
				value=getInheritanceHexValue(pgp);
				prpMap.get(componentId).put("bo.PGPInheritanceExtension.V_PGP_Inheritance",value);

			}
			//show
			if(displayNamesList.contains("Show") || displayNamesList.contains("show")){
				//get show
				value=(pgp!=null && pgp.getShow()!=null) ? (pgp.getShow().toString().toLowerCase()) : null;
				if(null!=value)
					prpMap.get(componentId).put("bo.PGPShowExtension.V_PGP_Show",value);
			}
			//color
			if(displayNamesList.contains("Color") || displayNamesList.contains("color")){
				//get color
				value=(pgp!=null && pgp.getColorRGB()!=null) ? (Arrays.toString(pgp.getColorRGB()).replaceAll("\\s","").replace("[", "").replace("]", "")) : null;
				if(null!=value)
					prpMap.get(componentId).put("bo.PGPColorExtension.V_PGP_ColorRGB.Asstring",value);
			}
			//opacity
			if(displayNamesList.contains("Opacity") && pgp!=null && pgp.getOpacity()!=-1){
				//get opacity
				value=String.valueOf(pgp.getOpacity()) ;
				if(null!=value)
					prpMap.get(componentId).put("bo.PGPOpacityExtension.V_PGP_Opacity",value);
			}
		}


		for(IENOXObjectId instanceId:mInstancesSet){
			pgp= (ENOXGraphicProperties) graphicProperties.get(instanceId);
			if(null==pgp)
				continue;

			if(displayNamesList.contains("Color") || displayNamesList.contains("color") || 
					displayNamesList.contains("Opacity")){
				//inherit color
				value=getInheritanceHexValue(pgp);
				if(null!=value)
					prpMap.get(instanceId).put("ro.PGPInheritanceExtension.V_PGP_Inheritance",value);
			}
			//show
			if(displayNamesList.contains("Show") || displayNamesList.contains("show")){
				//get show
				value=(pgp!=null && pgp.getShow()!=null) ? (pgp.getShow().toString().toLowerCase()) : null;
				if(null!=value)
					prpMap.get(instanceId).put("ro.PGPShowExtension.V_PGP_Show",value);

			}
			if(displayNamesList.contains("Color") || displayNamesList.contains("color")){
				//get color
				value=(pgp!=null && pgp.getColorRGB()!=null) ? (Arrays.toString(pgp.getColorRGB()).replaceAll("\\s","").replace("[", "").replace("]", "")) : null;
				if(null!=value)
					prpMap.get(instanceId).put("ro.PGPColorExtension.V_PGP_ColorRGB.Asstring",value);
			}
			//opacity
			if(displayNamesList.contains("Opacity")  && pgp!=null && pgp.getOpacity()!=-1){
				//get opacity
				value=String.valueOf(pgp.getOpacity()) ;
				if(null!=value)
					prpMap.get(instanceId).put("ro.PGPOpacityExtension.V_PGP_Opacity",value);
			}
		}

		// Paths that have no graphic properties are skipped and add no entry.
		for (List<IENOXObjectId> path:mPathCombinations){
			pgp= (ENOXGraphicProperties) graphicProperties.get(path);
			if(pgp==null)
				continue;

			lIds=new ArrayList<String>();
			lPublicIdPath=new ArrayList<String>();
			//get both
			if(!bLocalIds){//get pub ids
				lIds=getPubIdPath(path);
			}
			else{//fetch from idPubToLocal map
				for(IENOXObjectId iObjid:path){
					if(idPubToLocal.containsKey(iObjid.getPublicId()))
						lIds.add(idPubToLocal.get(iObjid.getPublicId()));

					else//error with occurrence,add public id
						lPublicIdPath.add(iObjid.getPublicId());
				}
			}

			occurrence=new HashMap<String, String>();

			//get both color & transparency
			if(displayNamesList.contains("Color") || displayNamesList.contains("color") || 
					displayNamesList.contains("Opacity")){
				//inherit color
				value=getInheritanceHexValue(pgp);
				if(null!=value)
					occurrence.put("PGPInheritanceExtension.V_PGP_Inheritance",value);
			}
			//show
			if(displayNamesList.contains("Show") || displayNamesList.contains("show")){
				//get show
				value=(pgp!=null && pgp.getShow()!=null) ? (pgp.getShow().toString().toLowerCase()) : null;
				if(null!=value)
					occurrence.put("PGPShowExtension.V_PGP_Show",value);
			}
			//color
			if(displayNamesList.contains("Color") || displayNamesList.contains("color")){
				value=(pgp!=null && pgp.getColorRGB()!=null) ? (Arrays.toString(pgp.getColorRGB()).replaceAll("\\s","").replace("[", "").replace("]", "")) : null;
				if(null!=value)
					occurrence.put("PGPColorExtension.V_PGP_ColorRGB",value);
			}
			//opacity
			if(displayNamesList.contains("Opacity")  && pgp!=null && pgp.getOpacity()!=-1){
				//get opacity
				value=String.valueOf(pgp.getOpacity()) ;
				if(null!=value)
					occurrence.put("PGPOpacityExtension.V_PGP_Opacity",value);
			}
			// A partly mapped path is still keyed by just its mapped local ids. The public-id list
			// is used only when no id in the path could be mapped, and an occurrence with no
			// values is not stored.
			if(!occurrence.isEmpty()){//insert data
				if(!lIds.isEmpty())
					mPgpOccurrences.put(lIds, occurrence);
				else if(!lPublicIdPath.isEmpty())
					mPgpOccurrences.put(lPublicIdPath, occurrence);
			}
		}
		return mPgpOccurrences;
	}

	/**
	 * Builds a bitmask in which color inheritance is 1, opacity 2, line type 8 and width 16, and a
	 * null inheritance counts as inherited. For example, color and opacity inherited with width
	 * and line type false gives "3", and all four null gives "27".
	 */
	private String getInheritanceHexValue(ENOXGraphicProperties pgp) {
		Boolean couleur=pgp.getInheritance(GraphicPropertyType.Color)==null ? true : pgp.getInheritance(GraphicPropertyType.Color);/*V_PGP_Inheritance*/
		Boolean opacity=pgp.getInheritance(GraphicPropertyType.Opacity)==null ? true : pgp.getInheritance(GraphicPropertyType.Opacity);
		Boolean epaisseur=pgp.getInheritance(GraphicPropertyType.Width)==null ? true : pgp.getInheritance(GraphicPropertyType.Width);
		Boolean lineType=pgp.getInheritance(GraphicPropertyType.LineType)==null ? true : pgp.getInheritance(GraphicPropertyType.LineType);

		return String.valueOf((couleur?1:0)+ (opacity?2:0) + (epaisseur?16:0) + (lineType?8:0));
	}

	/**
	 * Keeps only the first occurrence of each public id, so a path A,B,A becomes A,B. An empty
	 * path returns an empty list.
	 */
	private List<String> getPubIdPath(List<IENOXObjectId> path){
		List<String> lpub= new ArrayList<String>();
		if(path.size()<1)
			return lpub;

		for(IENOXObjectId iObjID : path){
			if(!lpub.contains(iObjID.getPublicId()))
				lpub.add(iObjID.getPublicId());
		}

		return lpub;
	}
}
