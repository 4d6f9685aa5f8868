package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Holds light-expand results. Each path is kept as local ids, object ids and public ids, in
 * parallel lists with the same index per path. The lists grow across calls.
 */
public class DBLightExpand {
	private List<List<IENOXObjectId>> nIENOXObjectIdPaths;
	private List<IENOXObjectId> mENOXObjectIdsFoundInDbExpand ;
	private Map<String,String> lPublicIdToLocalIdMapping;

	private List<String[]> mLocalIdentifiersPaths;

	private List<List<String>> mPublicIdentifiersPaths;

	private static final XLogger mLogger = XLoggerFactory.getXLogger(DBLightExpand.class);
	/**
	 * Creates an empty holder for light expand results.
	 */
	public DBLightExpand()
	{
		this.mLocalIdentifiersPaths= new ArrayList<String[]>();
		this.nIENOXObjectIdPaths= new ArrayList<List<IENOXObjectId>>();
		this.mENOXObjectIdsFoundInDbExpand= new ArrayList<IENOXObjectId>();
		this.lPublicIdToLocalIdMapping = new HashMap<String,String>();
		this.mPublicIdentifiersPaths= new ArrayList<List<String>>();
	}


	/**
	 * Runs the light expand in context asynchronously and processes its result.
	 *
	 * @param xCADContext The xCAD Context.
	 * @param in_MaxRelLevel The Max Relation Level.
	 * @param idPaths The id Paths.
	 * @param in_Fil The Filters to be applied for DB call.
	 * @param ws The services.
	 * @return CompletableFuture<IENOXExpandResult>.
	 * @throws Exception.
	 *
	 */
	public CompletableFuture<IENOXExpandResult> getData(IENOXContext xCADContext, int in_MaxRelLevel,
			List<List<IENOXObjectId>> idPaths,
			Map<String,Object> in_Fil,
			IENOXXCADNavigationServices ws) throws Exception {
		mLogger.entry(DBLightExpand.class);
		ProfilerRegistry pReg = ProfilerRegistry.getThreadContextInstance();
		Profiler profiler = new Profiler(this.getClass().getName());
		if(null != pReg)
			profiler.registerWith(pReg);
		if(null != profiler)
			profiler.setLogger(mLogger);
		try{
			// Errors inside the task are logged at debug level and complete the future
			// exceptionally, so join throws them.
			return CompletableFuture.supplyAsync(() ->{
				IENOXExpandResult result = null;
				try {
					if(null != profiler) profiler.startNested(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_EXPAND_V2_PROGRESSIVE);
					result=ws.lightExpandInContext(xCADContext, in_MaxRelLevel,idPaths,in_Fil);
					mLogger.debug("xcad lightExpandInContext result:"+ ((result==null) ? "empty" : result.getExpandNodes().size()));
					if(result!=null){
						// Updates this instance's fields from the async thread. Read the getters
						// only after the future completes.
						this.processExpandResult(result);
					}
				} catch (Exception e) {
					mLogger.debug("xcad lightExpandInContext:"+e.getMessage());
					throw new CompletionException(e);
				} finally {
					if(null != profiler) profiler.stop().log();
				}
				return result;
			});
		}catch(Exception exec){
			mLogger.catching(exec);
			throw new Exception("lightExpandInContext call failed: "+ exec.getMessage()) ;

		}
	}


	/**
	 * Processes Expand Result.
	 * 
	 * @param result IENOXExpandResult The expand result to be processed.
	 * @throws Exception.
	 *
	 */
	public void processExpandResult(IENOXExpandResult result) throws Exception {
		String[] localIdPath=null;
		IENOXNode node=null;
		IENOXObjectId objectId=null;
		int nodeCount=0;


		try{

			Map<String,IENOXNode> mapLocalIdNodes=result.getExpandNodesByLocalIds();

			if(mapLocalIdNodes!=null){
				nodeCount=mapLocalIdNodes.size();
				mLogger.debug("  DBLightExpandPrdConfig MapLocalIdNodes size:"+nodeCount);
			}

			List<IENOXPath> expandPaths= result.getExpandPath();

			for (IENOXPath path : expandPaths){

				localIdPath = path.getPathLocalIdentifiers();
				// Path details are logged only when there are fewer than 9 nodes.
				if(nodeCount<9)
					mLogger.debug("  DBLightExpandPrdinternal array:"+Arrays.toString(localIdPath));
				// The local path is stored as returned. The object-id and public-id lists skip ids
				// without a node, so their lengths can differ from it.
				this.mLocalIdentifiersPaths.add( localIdPath);//local path

				List<IENOXObjectId> objectIdPath=new ArrayList<IENOXObjectId>();//empty list for each path
				List<String> publicIdPath=new ArrayList<String>();//empty list for each path

				for ( String id : localIdPath){

					node=mapLocalIdNodes==null ? null : mapLocalIdNodes.get(id);
					if(node!=null){
						objectId=node.getIdentifier();
						objectIdPath.add(objectId);
						publicIdPath.add(objectId.getPublicId());

						//add (if new) to found nodes
						if(!this.mENOXObjectIdsFoundInDbExpand.contains(objectId))
							this.mENOXObjectIdsFoundInDbExpand.add(objectId);
					}
				}
				this.nIENOXObjectIdPaths.add(objectIdPath);
				this.mPublicIdentifiersPaths.add(publicIdPath);// public ids instead of local
			}

			// The mapping is replaced on each call, while the path lists keep appending.
			this.lPublicIdToLocalIdMapping=new HashMap<String, String>();

			//Now refill Map <Public id,local>
			for (IENOXNode expandNode : result.getExpandNodes() ){
				this.lPublicIdToLocalIdMapping.put(expandNode.getIdentifier().getPublicId(), expandNode.getLocalIdentifier());
			}

			if(mPublicIdentifiersPaths.size()<9)
				mLogger.debug("DBLightExpand PublicIdPath:"+mPublicIdentifiersPaths.toString());
			else
				mLogger.debug("DBLightExpandPrd PublicIdPath size:"+mPublicIdentifiersPaths.size());

		}
		catch(Exception exp){
			mLogger.catching(exp);
			mLogger.debug("3-28-DBLightExpand processExpandResult error:"+exp.getMessage());
			throw exp;
		}

	}

	/**
	 * Retrieves Object ids of the paths.
	 *
	 * @return List<List<IENOXObjectId>> The list of paths.
	 *
	 */
	public List<List<IENOXObjectId>> getENOXObjectIdPaths()
	{
		return this.nIENOXObjectIdPaths;
	}

	/**
	 * Retrieves Object ids of objects in DB.
	 *
	 * @return List<IENOXObjectId> ListObjectIdsFoundInDbExpand.
	 *
	 */
	public List<IENOXObjectId> getENOXObjectIdsInDB()
	{
		return this.mENOXObjectIdsFoundInDbExpand;
	}

	/**
	 * Retrieves Public Id to Local Id Mapping.
	 *
	 * @return Map<String,String> The PublicIdToLocalIdMapping.
	 *
	 */
	public Map<String,String> getPublicIdToLocalIdMapping()
	{
		return this.lPublicIdToLocalIdMapping;
	}


	/**
	 * Retrieves Results paths.
	 *
	 * @return List<String[]> The Results Paths.
	 *
	 */
	public List<String[]> getResultsPaths()
	{
		return mLocalIdentifiersPaths;
	}

	/**
	 * Retrieves Results pubId paths.
	 *
	 * @return List<List<String>> The Results PubId Paths.
	 *
	 */
	public List<List<String>> getResultsPubIdPaths()
	{
		return mPublicIdentifiersPaths;
	}
}
