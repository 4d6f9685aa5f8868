/*
 * Runs a light expand through the supplied services on a background task and keeps what it returns
 * so callers can read it later. getData starts a profiler, then inside supplyAsync calls
 * lightExpandInContext and getEntityRelOccurences, passes a non-null result to processExpandResult
 * and stores the occurrence lists. processExpandResult resolves each path's local ids against the
 * result's node map and records local-id paths, public-id paths, object-id paths, a list of found
 * object ids with no repeats, and lookup tables between public and local ids. The getters hand out
 * these live collections, so they should be read after the returned future completes; the path
 * lists and found-id list are appended to, never cleared, so repeated calls on one instance
 * accumulate.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enoauth.prdconfig.services.ENOAuthPrdConfigExpandServices;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;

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

public class DBLightExpandPrdConfig {

	/**
	 * Object ids in order of first appearance across all processed paths; repeats are filtered
	 * with a linear contains check, so equality follows IENOXObjectId.equals.
	 */
	private List<IENOXObjectId> mENOXObjectIdsFoundInDbExpand = new ArrayList<IENOXObjectId>();
	private Map<String, String> lPublicIdToLocalIdMapping = new HashMap<String, String>();
	private Map<String, String> lLocalIdToPublicIdMapping = new HashMap<String, String>();
	private List<String[]> mLocalIdentifiersPaths = new ArrayList<String[]>();
	private List<List<String>> mPublicIdentifiersPaths = new ArrayList<List<String>>();
	/**
	 * Stays null until processExpandResult produces at least one non-empty object-id path, so
	 * getENOXObjectIdPaths can return null.
	 */
	private List<List<IENOXObjectId>> nIENOXObjectIdPaths; 
	private static final XLogger mLogger = XLoggerFactory.getXLogger(DBLightExpandPrdConfig.class);
	/**
	 * Null until an expand returns occurrence lists; replaced, not merged, by each later one.
	 */
	private List<List<String>> mEntRelOcps;
	ENOAuthPrdConfigExpandServices _xNavPrdConfigServices;

	

	public DBLightExpandPrdConfig() {
	}
	
	/**
	 * Only setup failures surface as the thrown Exception; failures inside the task complete the
	 * future exceptionally with a CompletionException wrapping the cause. iLevel, rootNodes and
	 * iOptions are passed to the services unchanged.
	 */
	public CompletableFuture<IENOXExpandResult> getData(final IENOXContext context, int iLevel, List<List<IENOXObjectId>> rootNodes, final Map<String, Object> iOptions, final ENOAuthPrdConfigExpandServices iServices) throws Exception {
		mLogger.entry(DBLightExpandPrdConfig.class);
		// profiling
		ProfilerRegistry registry = ProfilerRegistry.getThreadContextInstance();
		Profiler profiler = new Profiler(getClass().getName());
		if (registry != null) {
			profiler.registerWith(registry);
		}
		if (profiler != null) {
			profiler.setLogger(mLogger);
		}

		// The profiler is stopped when the task completes.
		try {
			if (profiler != null) {
				// The outer phase starts on the calling thread while the nested phase starts on
				// the task's thread, so one profiler spans both threads.
				profiler.start(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_EXPAND_V2_PROGRESSIVE);
			}
			
			// Without an explicit executor, supplyAsync runs the lambda in the common
			// ForkJoinPool.
			return CompletableFuture.supplyAsync(() -> {
				IENOXExpandResult xExpandRes = null;

				try {
					if (profiler != null) {
						profiler.startNested(ENOAuthNavDeclaration.PROFILING_ENOAuthNavPrdConfig_EXPAND);
					}

					xExpandRes = iServices.lightExpandInContext(context, iLevel, rootNodes, iOptions);
					mLogger.debug("ENOAuthPrdConfigExpandServices Expand result:" + (xExpandRes == null ? "empty" : xExpandRes.getExpandNodes().size()));
					// Fetched after the expand, so it reflects the services' state left by that
					// lightExpandInContext call.
					List<List<String>> entRelOccurrences = iServices.getEntityRelOccurences();
					
					if (xExpandRes != null) {
						processExpandResult(xExpandRes);
					}
					
					if (entRelOccurrences != null) {
						setEntRelOCPs(entRelOccurrences);
						// The occurrence lists are written to the log only when there are fewer
						// than 9 of them, keeping large results out of debug output.
						if (entRelOccurrences.size()<9)
							mLogger.debug("DBLightExpandPrdConfig getEntityRelOccurences:" + entRelOccurrences.toString());
					}

				} catch (Exception e) {
					mLogger.catching(e);
					mLogger.debug("DBLightExpandPrdConfig.lightExpandInContext:" + e.getMessage() );
					// Wrapping keeps the original exception as the cause seen by whoever joins the
					// future.
					throw new CompletionException(e);
				} finally {
					if (profiler != null) {
						// Runs on success and failure alike, so the logged timing always covers
						// the expand work.
						profiler.stop().log();
					}
				}

				// A null expand result completes the future normally with null.
				return xExpandRes;
			});
		} catch (Exception e) {
			mLogger.catching(e);
			// Rethrown as a generic Exception carrying only the message text.
			throw new Exception(" DBLightExpandPrdConfig.lightExpandInContext call failed: " + e.getMessage() );
		}
	}
	/**
	 * Local ids with no node in the map are skipped, so an object-id path can be shorter than its
	 * local path. A public-id path is added for every path, even an empty one, so it stays
	 * index-aligned with the local paths. An object-id path is added only when it is non-empty, so
	 * that list is not aligned. Exceptions are logged and rethrown.
	 */
	public void processExpandResult(IENOXExpandResult iExpandResult) throws Exception {

		try {
			List<List<IENOXObjectId>> lIENOXObjectIdPaths = new ArrayList<>();
			int lMapSize=0;
			// When the map is null every lookup below misses, so each object-id and public-id path
			// ends up empty.
			Map<String, IENOXNode> lMapOfIdNodes = iExpandResult.getExpandNodesByLocalIds();
			if (lMapOfIdNodes != null)
			{       lMapSize=lMapOfIdNodes.size();
				mLogger.debug("  DBLightExpandPrdConfig MapLocalIdNodes size:" +lMapOfIdNodes.size());
			}
            // Example: local path [a,b,c] where b has no node gives object-id path [A,C] and
            // public path [pa,pc], while the stored local path stays [a,b,c].
            for (final IENOXPath iEnoxPath : iExpandResult.getExpandPath()) {
            	String[] tLocalIds = iEnoxPath.getPathLocalIdentifiers();
            	if (lMapSize<9)
            		mLogger.debug("3-28-DBLightExpandPrdConfig internal path:"+Arrays.toString(tLocalIds));
				mLocalIdentifiersPaths.add(tLocalIds);
            	List<IENOXObjectId> objectIdPath = new ArrayList<IENOXObjectId>();
		        List<String> publicIdPath = new ArrayList<String>();
		        
				for (String localId : tLocalIds) {
					IENOXNode lNode = lMapOfIdNodes == null ? null : lMapOfIdNodes.get(localId);
					if (lNode != null) {
						IENOXObjectId lObjectId = lNode.getIdentifier();
						objectIdPath.add(lObjectId );
						publicIdPath.add(lObjectId.getPublicId());
						if (!mENOXObjectIdsFoundInDbExpand.contains(lObjectId)) {
							mENOXObjectIdsFoundInDbExpand.add(lObjectId);
						}
					}
				}
				
				if (!objectIdPath.isEmpty()) {
					lIENOXObjectIdPaths.add(objectIdPath);
					 if (lMapSize<9)
						 mLogger.debug("  DBLightExpandPrdConfig List<ENOXObjectId> size:" + objectIdPath.size());
				}
				else {
					mLogger.debug("  DBLightExpandPrdConfig List<ENOXObjectId> empty");
				}
				mPublicIdentifiersPaths.add(publicIdPath);
				
			}

		// build the lookup tables between public ids and local identifiers
		lPublicIdToLocalIdMapping = new HashMap<String, String>();
		 // If two nodes share a public id or local id, the later node's entry overwrites the
		 // earlier one.
		 for (IENOXNode node : iExpandResult.getExpandNodes()) { 
			 lPublicIdToLocalIdMapping.put(node.getIdentifier().getPublicId(), node.getLocalIdentifier()); 
			 lLocalIdToPublicIdMapping.put(node.getLocalIdentifier(), node.getIdentifier().getPublicId()); } // put the node in for the reverse look up tables
		 
		 // print the paths
		 if (mPublicIdentifiersPaths.size()<9) {
			 mLogger.debug("DBLightExpandPrdConfig PublicIdPath:" + mPublicIdentifiersPaths.toString());
			 mLogger.debug("DBLightExpandPrdConfig nIENOXObjectIdPaths:" + lIENOXObjectIdPaths.size());
		 }else {
			 mLogger.debug("DBLightExpandPrdConfig PublicIdPath size:" + mPublicIdentifiersPaths.size());
			 mLogger.debug("DBLightExpandPrdConfig nIENOXObjectIdPaths:" + lIENOXObjectIdPaths.size());		 
		 }

		 // When no path resolved to any object id, the previous value of nIENOXObjectIdPaths is
		 // kept.
		 if (!lIENOXObjectIdPaths.isEmpty()) {
			 mLogger.debug("DBLightExpandPrdConfig setENOXObjectIdPaths:" + lIENOXObjectIdPaths.size());
			 setENOXObjectIdPaths(lIENOXObjectIdPaths);
		 }else {
			 mLogger.debug("DBLightExpandPrdConfig nIENOXObjectIdPaths is empty");
		 }
		 } catch (Exception e) {
				mLogger.catching(e);
				mLogger.debug("3-24-DBLightExpandPrdConfig processExpandResult:"+ e.getMessage());
				// The original exception is rethrown unchanged after logging.
				throw e;
			}
	}

	public List<List<IENOXObjectId>> getENOXObjectIdPaths()
	{
		mLogger.debug("3-28-DBLightExpandPrdConfig getENOXObjectIdPaths called");
		return this.nIENOXObjectIdPaths;
	}
	public List<IENOXObjectId> getENOXObjectIdsInDB(){
		return mENOXObjectIdsFoundInDbExpand;
	}
	public Map<String, String> getPublicIdToLocalIdMapping() {
		return lPublicIdToLocalIdMapping;
	}
	/**
	 * One entry per expand path in result order, index-aligned with getResultsPubIdPaths.
	 */
	public List<String[]> getResultsPaths() {
		return mLocalIdentifiersPaths;
	}
	public List<List<String>> getResultsPubIdPaths() {
		return mPublicIdentifiersPaths;
	}
	public List<List<String>> getEntRelOCPs(){
		return this.mEntRelOcps;
	}
    private void setEntRelOCPs(List<List<String>> entRelOCPs)
    {
      this.mEntRelOcps = entRelOCPs;
      mLogger.debug("3-28-DBLightExpandPrdConfig setEntRelOCPs:" + entRelOCPs.size());
    }
	private void setENOXObjectIdPaths(List<List<IENOXObjectId>> objectIdPaths)
	{
		this.nIENOXObjectIdPaths = objectIdPaths;
		mLogger.debug("3-28-called setENOXObjectIdPaths:" + objectIdPaths.size());
	}
}
