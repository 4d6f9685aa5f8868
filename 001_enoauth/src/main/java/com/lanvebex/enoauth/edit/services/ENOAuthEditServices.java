/*
 * Converts product components into parts through the ENOX services. The constructor opens an ENOX
 * context and starts a transaction, prodToPart does all of its work on that context, and the
 * caller then calls endTransaction and close. prodToPart rejects inputs that are under change or
 * configured, revises them in bulk and, for SOLIDWORKS, creates or updates family and item
 * structure. It then converts the revised components and checks in template authoring and
 * visualization files for each one through FCS upload tickets. Template files come either from a
 * template component checked out into a temporary directory, which close deletes, or from a local
 * templates directory.
 */
package com.lanvebex.enoauth.edit.services;

import com.lanvebex.enoauth.edit.rest.ENOAuthEditProdToPart;
import com.lanvebex.enoauth.edit.utils.ENOProdToPartStreamSource;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavExceptions;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.utility.ENOXAuthoringServicesProvider;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.common.services.itf.utility.ENOXStreamInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXTicketInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXType;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.OutputStreamSource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.StringList;

import org.apache.commons.io.FileUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Per-request service that opens an ENOX context on the given database context and starts a
 * transaction on it. close() closes that context and deletes the Pid template's temp directory; it
 * does not end the transaction, so call endTransaction before close to end it.
 */
public class ENOAuthEditServices implements AutoCloseable
{
	/**
	 * Authoring service handle, requested at interface level "v3" in the constructor and used for
	 * revise, family creation and update, conversion, pre-checkin and check-in.
	 */
	IENOXXCADAuthoringServices _xCadAuthServices;
	/**
	 * Navigation service handle, requested at level "v1", used for the change, configuration and
	 * family queries, property reads and template checkout.
	 */
	IENOXXCADNavigationServices _xCadNavServices;
	/**
	 * The logger is registered under the ENOAuthEditProdToPart class, so its messages appear under
	 * that class's category and not under this one.
	 */
	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOAuthEditProdToPart.class);
	Map<String, String> lPublicIdToLocalIdMapping;
	/**
	 * The session cookie captured in the constructor; getParametersFiletoUpload appends it as the
	 * third entry of every upload parameter list.
	 */
	private String mCookieString = null;
	/**
	 * The session host captured in the constructor; it becomes the fourth entry of the upload
	 * parameter list.
	 */
	private String mMCSURL = null;
	/**
	 * The type name under which all inputs are revised in prodToPart.
	 */
	private static String sDefaultExposedType = "VPMReference";
	/**
	 * Read once when the class loads; when it is set and non-empty, getFile resolves template
	 * files under this directory instead of the web application resources.
	 */
	private static final String templatespath = System
            .getenv("LOCALTEMPLATESPATH");
	/**
	 * Used only to reach the ServletContext, both for resolving template paths and for finding the
	 * container's temporary directory.
	 */
	protected  HttpSession _HttpSession = null;
	Map<List<String>, Map<String, String>> mPgpOccurrences;

	/**
	 * Opened in the constructor and passed to every service call; endTransaction and close do
	 * nothing to it when it is null.
	 */
	private IENOXContext mENOXContext = null;
	private Context mDBContext = null;
	/**
	 * Set by checkoutTemplateFiles from the stream whose kind is "Authoring"; prodToPart requires
	 * it to be non-empty in Pid mode.
	 */
	private String mAuthFilePath = null;
	/**
	 * Set by checkoutTemplateFiles from the stream whose kind is "Derived"; prodToPart requires it
	 * to be non-empty in Pid mode.
	 */
	private String mVisuFilePath = null;
	/**
	 * Holds the Pid-mode temporary directory so that close can remove it together with its
	 * checked-out files.
	 */
	private File mWorkingDirectory = null;

	/**
	 * The context must be initialised, then opened, then put in a transaction, in that order. If
	 * any step fails, a context that was already obtained is closed, and the cause's message is
	 * rethrown as an AuthenticationException.
	 */
	public ENOAuthEditServices(Context i3dsContext, HttpSession session, String cadApplication) throws ENOAuthNavExceptions.AuthenticationException {
		try {
			_xCadNavServices = ENOXNavigationServicesProvider.getENOXXCADNavigationServices("v1", ENOXDeclarations.sENOPSUModelName);
			_xCadAuthServices = ENOXAuthoringServicesProvider.getENOXXCADAuthoringServices("v3", ENOXDeclarations.sENOPSUModelName);
			//Open environment
			mDBContext = i3dsContext;
			mENOXContext = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
			Map<String, Object> contextParams = new HashMap<String, Object>();
			// The context is explicitly marked as not an XCAD context, while the calling CAD
			// application is recorded as its origin.
			contextParams.put(ENOXDeclarations.sIsXCADContext, false);
			contextParams.put(ENOXDeclarations.sCADOrigin, cadApplication);
			mENOXContext.init(i3dsContext, contextParams);
			mENOXContext.open(true);
			mENOXContext.startTransaction(true, null);
			// The cookie and host are captured once here so that every later upload in this
			// request uses the same session credentials.
			mCookieString = i3dsContext.getSession().getCookieString();
			mMCSURL = i3dsContext.getSession().getHost();
			_HttpSession = session;

		} catch(Exception e) {
			// This is null only when a service lookup or context creation failed, so there is
			// nothing to close in that case.
			if(mENOXContext != null) {
				mENOXContext.close();
			}
			throw new ENOAuthNavExceptions.AuthenticationException(e.getMessage());
		}
	}

	/**
	 * Returns the revised component IDs, not the input IDs, in the order of productsIds. Every
	 * failure inside, including the ServerExceptions thrown below, is rewrapped with the prefix
	 * "Failed to transform. ". For example, an input under change surfaces as "Failed to
	 * transform. Object is under Change.", and a null or empty list surfaces as "Failed to
	 * transform. No Component Identifier."
	 */
	public List<IENOXComponentId> prodToPart(boolean isPidMode, String templateName, String targetAuthoringFormat, List<IENOXComponentId> productsIds) throws Exception {
		List <IENOXComponentId> created = new ArrayList<IENOXComponentId>();
		/**
		 * Detect that if Under change : Connect Error
		 */
		try
		{
			if(null != productsIds && 0 != productsIds.size())
			{
				// A single input that reports true rejects the whole request, so no component is
				// revised.
				Map<IENOXComponentId, Boolean> isUnderChgRes = _xCadNavServices.isWorkingUnderChange(mENOXContext, productsIds);
				List<IENOXComponentId> idsUnderChg= new ArrayList<IENOXComponentId>();
				for(IENOXComponentId eachId : isUnderChgRes.keySet()){
				   if(isUnderChgRes.get(eachId))
					{
					   idsUnderChg.add(eachId);
					}
				}
		        if(idsUnderChg.size() != 0)
		        {
		        	mLogger.debug("Object IDs Under Change : " + idsUnderChg);
		        	throw new ENOAuthNavExceptions.ServerException("Object is under Change.");
		        }

		        // Configured objects are not supported
		        List<IENOXComponentId> lConfInputIds = new ArrayList<IENOXComponentId>();
		        // Configured inputs reject the whole request in the same way, after the change
		        // check has passed.
		        Map<IENOXComponentId, Boolean> isConfRes = _xCadNavServices.isConfigured(mENOXContext, productsIds);
		        for(IENOXComponentId eachId : isConfRes.keySet()){
					   if(isConfRes.get(eachId))
					   {
						   lConfInputIds.add(eachId);
					   }
					}
		        if(lConfInputIds.size() != 0)
		        {
		        	mLogger.debug("Object IDs Under Configuration : " + lConfInputIds);
		        	throw new ENOAuthNavExceptions.ServerException("Object is configured.");
		        }

		        // Maps a component to its existing XCAD family. It is filled first for the input
		        // IDs and later for the revised IDs, and only the revised-ID entries are looked up
		        // when the files are uploaded.
		        Map<IENOXComponentId, IENOXComponentId> componentToFamilyMap = new HashMap<IENOXComponentId, IENOXComponentId>();

		        // Check is configured object is of solidworks cadmaster and has multiple item configuration
		        if(targetAuthoringFormat.equals("SOLIDWORKS")) {
		        	for(IENOXComponentId eachId : productsIds){
						   IENOXComponentId lWrkDrawingFamilyComponentId = _xCadNavServices.getXCADFamily(mENOXContext, eachId);
						   if(lWrkDrawingFamilyComponentId != null)
						   {
							   componentToFamilyMap.put(eachId, lWrkDrawingFamilyComponentId);
							   // configuration is not supported for export
							   if(_xCadNavServices.getXCADFamilyItems(mENOXContext, lWrkDrawingFamilyComponentId).size()>1)
							   {
								   mLogger.debug("SW assembly with multiple items : " + eachId);
								   throw new ENOAuthNavExceptions.ServerException("At least one object is of Solidworks CADMaster and has multiple configurations");
							   }
						   }
					}
		        }

		        Map<ENOXType, Set<IENOXComponentId>> componentsToRevisePerType = null;
				// All inputs are revised in one bulk call under a single Assembly/VPMReference
				// type. The HashSet drops duplicate IDs from the request.
				ENOXType fromType = new ENOXType("Assembly", sDefaultExposedType, "", "", null);
				componentsToRevisePerType = new HashMap<ENOXType, Set<IENOXComponentId>>();
				componentsToRevisePerType.put(fromType, new HashSet<IENOXComponentId>(productsIds));
				Map<String, Object> returnedObject = null;
				try
				{
					returnedObject = _xCadAuthServices.reviseComponentsBulkPerType(mENOXContext, componentsToRevisePerType);
				}
				catch(Exception e)
				{
					// The underlying cause is dropped, so the caller sees only "ReviseFailed"
					// inside the wrapped message.
					throw new ENOAuthNavExceptions.ServerException("ReviseFailed");
				}
				// Keys are the old public IDs and values are the new IDs, so idsToConvert holds
				// the revised IDs at the same positions as productsIds.
				Map<String, String> oldToNewObjectIds = (Map<String, String>) returnedObject.get(ENOXDeclarations.sObjReturnMap);
				mLogger.debug("Returned Object Map : " + oldToNewObjectIds.toString());
				String[] idsToConvert = new String[productsIds.size()];
				Integer index = 0;
				for (IENOXComponentId eachId : productsIds)
				{
					idsToConvert[index] = oldToNewObjectIds.get(eachId.getPublicId());
					index++;
				}

				List<IENOXObjectId> idobs = Arrays.asList(ENOXServicesProvider.createObjectId(ENOXDeclarations.sENOPSUModelName, mENOXContext, idsToConvert));

				// Only returned objects that are component IDs are kept; any other object ID is
				// left out of created.
				for(IENOXObjectId eachOB : idobs) {
					if(eachOB instanceof IENOXComponentId) {
						created.add((IENOXComponentId) eachOB);
					}
				}

				// Each ID is wrapped in its own one-element list to form the list-of-lists input
				// that getENOXProperties takes.
				List<List<IENOXComponentId>> lTempIDs = new ArrayList<List<IENOXComponentId>>();
				for(IENOXComponentId eachID : created)
				{
					List<IENOXComponentId> lTempID = new ArrayList<IENOXComponentId>();
					lTempID.add(eachID);
					lTempIDs.add(lTempID);
				}

				// Only revision and title are requested, under the key
				// "InternalComponentAttributes". The results are later read back from each
				// object's "InternalAttributes" map.
				Map<String, List<String>> requestedAttributes = new HashMap<String, List<String>>();
				List<String> listOfInternalAttrs = new ArrayList<String>();
				requestedAttributes.put("InternalComponentAttributes", listOfInternalAttrs);
				listOfInternalAttrs.add(ENOXDeclarations.sRevision);
				listOfInternalAttrs.add(ENOXDeclarations.sTitle);
				Map<IENOXObjectId, Map<String, Object>> properties = _xCadNavServices.getENOXProperties(mENOXContext, lTempIDs, requestedAttributes, null, null);

				Map<String, IENOXComponentId> lCreatedCompFamNewInstIds = new HashMap<String, IENOXComponentId>();
				Map<IENOXComponentId, String> newComponentToFamCorrMap = new HashMap<IENOXComponentId, String>();
				Map<String, IENOXComponentId> correlationToNewSubComponentsMap = new HashMap<String, IENOXComponentId>();
				// The revised components are queried again because the family lookups above were
				// keyed by the input IDs.
				if(targetAuthoringFormat.equals("SOLIDWORKS")) {
					for(IENOXComponentId eachId : created){
						IENOXComponentId lWrkDrawingFamilyComponentId = _xCadNavServices.getXCADFamily(mENOXContext, eachId);
						if(lWrkDrawingFamilyComponentId != null)
						{
							componentToFamilyMap.put(eachId, lWrkDrawingFamilyComponentId);

						}
					}


					// Call create Family for those attributes


					ENOXType fromTypeFam = new ENOXType("Family", "XCADModelRepReference", "", "", null);
					Map<ENOXType, Set<String>> fromTypeTopoInstances = null;
					Map<String, Map<String,IENOXProperty>> attrNameValInst = new HashMap<String, Map<String,IENOXProperty>>();
					HashMap<String, String> attrNameVal = new HashMap<String, String>();
					Map<String, Set<String>> famToItemCorrIds = new HashMap<String, Set<String>>();
					fromTypeTopoInstances = new HashMap<ENOXType, Set<String>>();


					// Populate family to be used for update : First in the list is family, second is item
					Map<String, IENOXComponentId> updateCorrComp = new HashMap<String, IENOXComponentId>();
			        Map<String, ENOXType> updateCompCorrType = new HashMap<String, ENOXType>();
			        HashMap<String, String> updateCorrRename = new HashMap<String, String>();
			        HashMap<String, Map<String, IENOXProperty>> updateCorrAdd = new HashMap<String, Map<String, IENOXProperty>>();
			        HashMap<String, Set<String>> updateCorrRemove = new HashMap<String, Set<String>>();
			        HashMap<String, Map<String,String>> updateParentToChildLink = new HashMap<String, Map<String,String>>();
			        Set<String>  famCorrIds = new HashSet<String>();
			        Map<String, IENOXComponentId> lCreatedCompFamNewIds = new HashMap<String, IENOXComponentId>();


					// Correlation IDs tie together the entries for one component across all the
					// create and update maps. For example, the third created component gets
					// "CorrIdFam_2" for its family and "CorrIdItem_2" for its item.
					int CorrIdCount = 0;
					for(IENOXComponentId eachId : created){
						String CorrIdBase = "CorrIdFam_";
						// CHeck if the id is already a family then no need for item and only populate family data
						String sCorrIdFam = CorrIdBase + Integer.toString(CorrIdCount);
						String sCorrIdItem = "CorrIdItem_" + Integer.toString(CorrIdCount);
						CorrIdCount++;
						Map<String, IENOXProperty> autoPropFamily = new HashMap<String, IENOXProperty>();
						// For a component that already has a family, the family and the item are
						// queued for update, and only the family receives an added "Model
						// Filetype" of "componentFamily"; no family is created for it.
						if(componentToFamilyMap.containsKey(eachId))
						{
							// Existing source family
							lCreatedCompFamNewIds.put(sCorrIdFam, componentToFamilyMap.get(eachId));
							updateCorrComp.put(sCorrIdFam, componentToFamilyMap.get(eachId));
							updateCorrComp.put(sCorrIdItem, eachId);
							updateCompCorrType.put(sCorrIdFam, fromTypeFam);
							Map<String, IENOXProperty> autoPropFamilyLink = new HashMap<String, IENOXProperty>();
							updateCorrAdd.put(sCorrIdFam, autoPropFamilyLink);
							autoPropFamilyLink.put("Model Filetype", ENOXServicesProvider.createProperty(
									ENOXDeclarations.sENOPSUModelName,
									mENOXContext,
									IENOXProperty.TYPE.STRING,
									"Model Filetype",
									"componentFamily",
									IENOXProperty.FORMAT.STRING));
						}
						else
						{
						// New family with single component
							Set<String> lSCorrIdItem = new HashSet<String>();
							lSCorrIdItem.add(sCorrIdItem);
						famToItemCorrIds.put(sCorrIdFam, lSCorrIdItem);
						correlationToNewSubComponentsMap.put(sCorrIdItem, eachId);
						newComponentToFamCorrMap.put(eachId, sCorrIdFam);
						// Assumes that properties holds the revision and title for this revised
						// ID; both values are copied onto the new family.
						String revStr = ((IENOXProperty)((Map) properties.get(eachId).get("InternalAttributes")).get(ENOXDeclarations.sRevision)).getPropertyValue();
						String titStr = ((IENOXProperty)((Map) properties.get(eachId).get("InternalAttributes")).get(ENOXDeclarations.sTitle)).getPropertyValue();
						famCorrIds.add(sCorrIdFam);



						Map<String, IENOXProperty> autoPropItem = new HashMap<String, IENOXProperty>();
						attrNameValInst.put(sCorrIdFam, autoPropFamily);
						attrNameValInst.put(sCorrIdItem, autoPropItem);

						IENOXProperty newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								ENOXDeclarations.sTitle,
								titStr,
								IENOXProperty.FORMAT.STRING);
						autoPropFamily.put(ENOXDeclarations.sTitle, newProperty);

						newProperty = null;
						// In Pid mode the family's model filename is the component title;
						// otherwise it is the template name.
						if(isPidMode)
						{
							newProperty = ENOXServicesProvider.createProperty(
									ENOXDeclarations.sENOPSUModelName,
									mENOXContext,
									IENOXProperty.TYPE.STRING,
									"Model Filename",
									titStr,
									IENOXProperty.FORMAT.STRING);
						}
						else {
							newProperty = ENOXServicesProvider.createProperty(
									ENOXDeclarations.sENOPSUModelName,
									mENOXContext,
									IENOXProperty.TYPE.STRING,
									"Model Filename",
									templateName,
									IENOXProperty.FORMAT.STRING);
						}

						autoPropFamily.put("Model Filename", newProperty);

						newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								"Model Filetype",
								"componentFamily",
								IENOXProperty.FORMAT.STRING);
						autoPropFamily.put("Model Filetype", newProperty);

						newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								"Model Synchro Status",
								"0",
								IENOXProperty.FORMAT.STRING);
						autoPropFamily.put("Model Synchro Status", newProperty);

						newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								ENOXDeclarations.sRevision,
								revStr,
								IENOXProperty.FORMAT.STRING);
						autoPropFamily.put(ENOXDeclarations.sRevision, newProperty);

						// The new item takes the component title as its model name and is named
						// "Default", with internal id "0" and active set to "true".
						newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								ENOXDeclarations.sModelName,
								titStr,
								IENOXProperty.FORMAT.STRING);
						autoPropItem.put(ENOXDeclarations.sModelName, newProperty);

						newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								ENOXDeclarations.sItemName,
								"Default",
								IENOXProperty.FORMAT.STRING);
						autoPropItem.put(ENOXDeclarations.sItemName, newProperty);

						newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								ENOXDeclarations.sItemInternalId,
								"0",
								IENOXProperty.FORMAT.STRING);
						autoPropItem.put(ENOXDeclarations.sItemInternalId, newProperty);

						newProperty = ENOXServicesProvider.createProperty(
								ENOXDeclarations.sENOPSUModelName,
								mENOXContext,
								IENOXProperty.TYPE.STRING,
								ENOXDeclarations.sItemIsActive,
								"true",
								IENOXProperty.FORMAT.STRING);
						autoPropItem.put(ENOXDeclarations.sItemIsActive, newProperty);

						}
					}

					// All new families are created in a single call, even when famCorrIds is
					// empty. The returned map is keyed by family correlation ID and is read again
					// during the upload step.
					fromTypeTopoInstances.put(fromTypeFam, famCorrIds);
					lCreatedCompFamNewInstIds = _xCadAuthServices.createInitialXCADComponents(mENOXContext, fromTypeTopoInstances, attrNameValInst, attrNameVal, famToItemCorrIds, correlationToNewSubComponentsMap);
					// Call update
					_xCadAuthServices.updateXCADComponents(mENOXContext, updateCorrComp, updateCompCorrType, updateCorrRename, updateCorrAdd, updateCorrRemove, updateParentToChildLink);

				}

				try
				{
					// Converts the revised components, not the inputs; a failure is logged and
					// reported as "TransformFailed".
					_xCadAuthServices.convertProdToPart(mENOXContext, created, targetAuthoringFormat);
				}
				catch(Exception e)
				{
					mLogger.info("Convertion call failed :" + e.getMessage());
					e.printStackTrace();
					throw new ENOAuthNavExceptions.ServerException("TransformFailed");
				}

				File authoringFile = null;
				File fileToUploadVisu = null;

				// In Pid mode templateName is the ID of a template component whose files are
				// checked out. Otherwise templateName is a file base name resolved by getFile.
				if(isPidMode)
				{
					mLogger.debug("Template is a Pid. First chekout its files in a temp directory.");
					File workingDirectory = createTempDirectory();
					// Stored before the null check so that close deletes whatever directory
					// exists.
					mWorkingDirectory = workingDirectory;
					if(null == workingDirectory)
					{
						throw new Exception("Template is a Pid and unable to create Temp directory.");
					}
					String workingPath = workingDirectory.getAbsolutePath();
					checkoutTemplateFiles(mENOXContext, templateName, targetAuthoringFormat, workingPath);

					// checkoutTemplateFiles must have recorded both an Authoring stream path and a
					// Derived stream path, or the template cannot be used.
					if(null == mAuthFilePath || mAuthFilePath.isEmpty())
					{
						throw new Exception("Template is a Pid and unable to get authoring file.");
					}
					if(null == mVisuFilePath || mVisuFilePath.isEmpty())
					{
						throw new Exception("Template is a Pid and unable to get visu file.");
					}
					authoringFile = new File(mAuthFilePath);
					fileToUploadVisu = new File(mVisuFilePath);

				}
				else
				{
					mLogger.debug("Template is a Name.");
					// Maps the target format to the template's file extension. For a format that
					// is not listed, the extension stays empty and templateName is looked up as it
					// stands.
					String sAuthFileExtension = "";
					if(targetAuthoringFormat.equals("CATIAV5")) {
						sAuthFileExtension = ".CATPart";
					} else if (targetAuthoringFormat.equals("SOLIDWORKS")) {
						sAuthFileExtension = ".sldprt";
					} else if (targetAuthoringFormat.equals("INVENTOR")) {
						sAuthFileExtension = ".ipt";
					} else if (targetAuthoringFormat.equals("CREO")) {
						sAuthFileExtension = ".prt";
					} else if (targetAuthoringFormat.equals("NX")) {
						sAuthFileExtension = ".prt";
					} else if (targetAuthoringFormat.equals("SOLIDEDGE")) {
						sAuthFileExtension = ".par";
					}
					authoringFile = getFile(templateName + sAuthFileExtension);
					fileToUploadVisu = getFile(templateName + ".cgr");
				}
				mLogger.debug("Template authoring file path : " + authoringFile.getAbsolutePath());
				mLogger.debug("Template visu file path : " + fileToUploadVisu.getAbsolutePath());

				// Collects one entry per upload ticket, mapping that ticket to the component or
				// family and the streams it carries, so that every file is checked in by one call
				// at the end.
				Map<String, Object> uploadTicketFCSToCreatedCompsMap = new HashMap<String, Object>();
				/* Checkin for all the components CAD and CGR the same files. */
				for(IENOXComponentId newCompId : created) {
					// The stored authoring file name comes from the revised component's title, not
					// from the template file's name.
					String newTitle = ((IENOXProperty) ((Map) properties.get(newCompId).get("InternalAttributes")).get(ENOXDeclarations.sTitle)).getPropertyValue();

					// Each component gets two files in parallel arrays, with the authoring file at
					// index 0 and the visualization file at index 1; the precheckin asks for
					// exactly that many streams.
					int nbFilesToUpload = 2;
					StringList authStringFCSInfoList = getParametersFiletoUpload(nbFilesToUpload, "Component");
					File[] files = new File[nbFilesToUpload];
					String[] filePaths = new String[nbFilesToUpload];
					String[] ids = new String[nbFilesToUpload];
					List<ENOXStreamInformation> listStreamInfoAuth = new ArrayList<ENOXStreamInformation>();
					String authoringFileName = authoringFile.getName();
					// The name is split at the first dot, e.g. "part.v1.CATPart" gives base "part"
					// and extension "v1.CATPart"; a name without a dot has an empty extension.
					String authoringFileNameWithoutExtension = authoringFileName.contains(".") ? authoringFileName.substring(0, authoringFileName.indexOf(".")) : authoringFileName;
					String authoringExtension = authoringFileName.contains(".") ? authoringFileName.substring(authoringFileName.indexOf(".") + 1) : "";

					// For SOLIDWORKS the extension is forced to lower case "sldprt", whatever case
					// the template file uses.
					if(targetAuthoringFormat.equals("SOLIDWORKS")) {
						authoringExtension = "sldprt";
					}

					String authoringFilePath = authoringFile.getAbsolutePath();

					// A random name is used only when the title is empty; otherwise the title is
					// trimmed and each "&" becomes "_".
					String titleAuthoringFileNameWithoutExtension = UUID.randomUUID().toString();
					if(newTitle.length() > 0) {
						titleAuthoringFileNameWithoutExtension = getFileNameFromTitle(newTitle);
					}

					String titledAuthoringFileNameWithoutExtension = titleAuthoringFileNameWithoutExtension;
					
					String authoringStreamId = UUID.randomUUID().toString();
					// The checksum is recomputed for every component, even though every component
					// receives the same template files.
					String authoringFileMD5 = getMD5FromFile(authoringFilePath);
					if(authoringFileMD5.contains("TemplateNotFound")) {
						throw new Exception("TemplateNotFound");
					}
					ENOXStreamInformation authoringStreamInfo = new ENOXStreamInformation(
							authoringFileName,
							authoringStreamId,
							"Authoring",
							"",
							titledAuthoringFileNameWithoutExtension,
							authoringExtension,
							authoringFileMD5,
							"Component",
							targetAuthoringFormat,
							null);
					listStreamInfoAuth.add(authoringStreamInfo);

					files[0] = authoringFile;
					filePaths[0] = authoringFileName;
					ids[0] = authoringStreamId;

					/* Same for the CGR. */
					String visuFileName = fileToUploadVisu.getName();
					// The visualization name is split at its first dot like the authoring name,
					// but this split has no fallback for a name without a dot.
					String visuFileNameWithoutExtension = visuFileName.substring(0, visuFileName.indexOf("."));
					String visuExtension = visuFileName.substring(visuFileName.indexOf(".") + 1);

					String visuFilePath = fileToUploadVisu.getAbsolutePath();

					String visuStreamId3D = UUID.randomUUID().toString();
					String visuFileMD53D = getMD5FromFile(visuFilePath);
					if(visuFileMD53D.contains("TemplateNotFound")) {
						throw new Exception("TemplateNotFound");
					}
					files[1] = fileToUploadVisu;
					filePaths[1] = visuFileName;
					ids[1] = visuStreamId3D;
					ENOXStreamInformation visuStreamInfo = new ENOXStreamInformation(
							visuFileName,
							visuStreamId3D,
							"Visu",
							"",
							visuFileNameWithoutExtension,
							visuExtension,
							visuFileMD53D,
							"Component",
							targetAuthoringFormat,
							null);
					listStreamInfoAuth.add(visuStreamInfo);
					// The string returned by the upload serves as the ticket key under which this
					// component's streams are checked in.
					String ticketCreated = uploadFile(authStringFCSInfoList, files, filePaths, ids);

					// For SOLIDWORKS, the authoring file is uploaded a second time, under its own
					// ticket and stream ID, as the family's authoring stream. It reuses the name,
					// extension and MD5 already computed for the component.
					if(targetAuthoringFormat.equals("SOLIDWORKS")) {
						IENOXComponentId lFamilyId = null;
						if(componentToFamilyMap.containsKey(newCompId))
						{
							lFamilyId = componentToFamilyMap.get(newCompId);
						}
						else
						{
							 // A family created above is found through the component's family
							 // correlation ID, for example "CorrIdFam_0", in the map returned by
							 // createInitialXCADComponents.
							 lFamilyId = lCreatedCompFamNewInstIds.get(newComponentToFamCorrMap.get(newCompId));
						}

						int nbFilesToUploadFam = 1;
						StringList authStringFCSInfoListFam = getParametersFiletoUpload(nbFilesToUploadFam, "Family");
						String authoringStreamIdFam = UUID.randomUUID().toString();

						File[] filesFam = new File[nbFilesToUploadFam];
						String[] filePathsFam = new String[nbFilesToUploadFam];
						String[] idsFam = new String[nbFilesToUploadFam];
						filesFam[0] = authoringFile;
						filePathsFam[0] = authoringFileName;
						idsFam[0] = authoringStreamIdFam;
						String ticketCreatedFam = uploadFile(authStringFCSInfoListFam, filesFam, filePathsFam, idsFam);
						ENOXStreamInformation authoringStreamInfoFam = new ENOXStreamInformation(
								authoringFileName,
								authoringStreamIdFam,
								"Authoring",
								"",
								titledAuthoringFileNameWithoutExtension,
								authoringExtension,
								authoringFileMD5,
								"Family",
								targetAuthoringFormat,
								null);

						Map<IENOXComponentId, List<ENOXStreamInformation>> uploadFCSToCreatedCompsMapFam = new HashMap<IENOXComponentId, List<ENOXStreamInformation>>();

						List<ENOXStreamInformation> listStreamInfoIssuedFromAuthFam = new ArrayList<ENOXStreamInformation>();
						listStreamInfoIssuedFromAuthFam.add(authoringStreamInfoFam);
						uploadFCSToCreatedCompsMapFam.put(lFamilyId, listStreamInfoIssuedFromAuthFam);
						uploadTicketFCSToCreatedCompsMap.put(ticketCreatedFam, uploadFCSToCreatedCompsMapFam);
					}

					Map<IENOXComponentId, List<ENOXStreamInformation>> uploadFCSToCreatedCompsMap = new HashMap<IENOXComponentId, List<ENOXStreamInformation>>();
					uploadFCSToCreatedCompsMap.put(newCompId, listStreamInfoAuth);
					uploadTicketFCSToCreatedCompsMap.put(ticketCreated, uploadFCSToCreatedCompsMap);
				}

				// Checks in every upload collected above in one call, including the family uploads
				// for SOLIDWORKS.
				_xCadAuthServices.checkInXCADFilesForMultipleTickets(mENOXContext, uploadTicketFCSToCreatedCompsMap);
			}
			else {
				throw new Exception("No Component Identifier.");
			}
		}
		catch (Exception e) {
			throw new ENOAuthNavExceptions.ServerException("Failed to transform. " + e.getMessage());
		}
		return created;
	}
   /**
    * Returns null when the path cannot be resolved or does not stay inside the base directory. For
    * example, with LOCALTEMPLATESPATH "/opt/t" and localPath "a.CATPart" the result is
    * "/opt/t/a.CATPart", while "../a.CATPart" gives null.
    */
   private File getFile(String localPath) {
	   
	   File file = null;
	   ServletContext context = _HttpSession.getServletContext();
	   String relativePath = "/WEB-INF/resources/ups/" + localPath;
       String fullPath = null;
       String basePath = null;
       if(templatespath != null && templatespath.length() > 0) 
       {
    	   basePath = templatespath;
    	   fullPath = templatespath + "/" + localPath;
       }
       else
       {
           // ServletContext.getRealPath returns null when the container cannot map the resource to
           // a file system path; the null check below then makes getFile return null.
           basePath = context.getRealPath("/WEB-INF/resources/ups");
           fullPath = context.getRealPath(relativePath);
       }
       System.out.println("Template File Path : " + fullPath);
       if(fullPath != null && basePath != null && isInsideDirectory(new File(basePath), new File(fullPath))) {
           file = new File(fullPath);
       }
       return file;
   }

   /**
    * Canonical paths resolve ".." and symbolic links before the check. Path.startsWith compares
    * whole name elements, so "/a/bc" is not treated as inside "/a/b". A failure to canonicalise
    * counts as outside.
    */
   private static boolean isInsideDirectory(File baseDirectory, File candidate) {
	   try {
		   return candidate.getCanonicalFile().toPath().startsWith(baseDirectory.getCanonicalFile().toPath());
	   }
	   catch (IOException e) {
		   return false;
	   }
   }
   /**
    * Each digest byte becomes two lowercase hex digits: adding 0x100 forces three digits and
    * substring(1) drops the leading one. For example, byte 0x0a gives "10a" and then "0a", so a
    * 16-byte MD5 gives 32 characters. Only a missing file turns into the "TemplateNotFound"
    * marker; other errors are thrown.
    */
   private static String getMD5FromFile(String filename) throws Exception
   {
		String md5String = "";
		try {
			byte[] b = createChecksum(filename);
			for (int i=0; i < b.length; i++) {
				md5String += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
		}
		catch (FileNotFoundException fnfe) {
			md5String = "TemplateNotFound";
		}
		return md5String;
	}

   /**
    * Reads the file in 1024-byte chunks into an MD5 digest. The stream is closed in the finally
    * block, whether the read succeeds or fails.
    */
   private static byte[] createChecksum(String filename) throws Exception {
		InputStream fis =  new FileInputStream(filename);
		try {
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			return complete.digest();
		}
		finally {
			fis.close();
		}
   }

   /**
    * authInfoList is read by position as ticket, action URL, cookie and host, the order built by
    * getParametersFiletoUpload. files, filePaths and ids must be parallel arrays of the same
    * length.
    */
   private String uploadFile(StringList authInfoList, File[] files, String[] filePaths, String [] ids) throws Exception {
	       System.out.println(">>>>>>>2. FCS upload ");
           String returnString = null;
		try {
			String strTicketURL = (String) authInfoList.get(0);
			String actionURL = (String) authInfoList.get(1);
			String strCookie = (String) authInfoList.get(2);
			String strhost = (String) authInfoList.get(3);

			returnString = FcsClient.checkin(strTicketURL,
					actionURL, strCookie, null,
				new ENOProdToPartStreamSource(files, filePaths, ids),
					 strhost);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return returnString;
	}

	/**
	 * "Component" maps to VPMReference and "Family" maps to XCADModelRepReference; any other value
	 * leaves the type name empty.
	 */
	protected StringList getParametersFiletoUpload(int filecount, String objectType) throws Exception {
		StringList fcsInfo = new StringList();
		System.out.println(">>>>>>>2. FCS precheckin ticket ");
		try {
			String strType = "";
			if(objectType.equals("Component")) {
				strType = "VPMReference";
			}
			else if (objectType.equals("Family")) {
				strType = "XCADModelRepReference";
			}

			ENOXType oENOXType = new ENOXType(objectType, strType, null, "", null);

			Map<ENOXType, Integer> inputMap = new HashMap<ENOXType, Integer>();
			inputMap.put(oENOXType, filecount);

			// Requests one ticket that covers filecount streams for the given type.
			Map<ENOXTicketInformation, List<ENOXStreamInformation>> outputMap = _xCadAuthServices.preCheckInXCADNodeFilesWithDO(mENOXContext, inputMap);
			// Ticket and URL are added only when exactly one ticket is returned; with any other
			// count, the list holds only the cookie and host.
			if (outputMap.size() == 1) {
				for (ENOXTicketInformation eachTicketInfo : outputMap.keySet()) {
					String url = eachTicketInfo.getsActionURL();
					String ticket = eachTicketInfo.getsTicket();
					fcsInfo.add(ticket);
					fcsInfo.add(url);
				}
			}
			fcsInfo.add(this.mCookieString);
			fcsInfo.add(this.mMCSURL);

		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return fcsInfo;
	}



	/**
	 * Errors are printed and rethrown, so the caller reports the failed commit.
	 */
	public void endTransaction() throws Exception {
		if(mENOXContext != null) {
			try {
				mENOXContext.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public void close() throws Exception {
		if(mENOXContext != null) {
			mENOXContext.close();
		}
		FileUtils.deleteQuietly(mWorkingDirectory);
	}
	
	
	/**
	 * Uses the container's temporary directory attribute when present, and java.io.tmpdir
	 * otherwise. A new subdirectory named by a random UUID is made under it. mkdir creates only
	 * the last level, and null is returned when no base path exists or creation fails.
	 */
	private File createTempDirectory() throws Exception
	{
		File workingDirectory = null;
		ServletContext context = _HttpSession.getServletContext();
		String workingDirectoryPath = null;
        File attr = (File) context.getAttribute("jakarta.servlet.context.tempdir");
        if(null == attr)
        {
        	workingDirectoryPath = System.getProperty("java.io.tmpdir");
        }
        else
        {
        	workingDirectoryPath = attr.getAbsolutePath();
        }
        if(null == workingDirectoryPath || workingDirectoryPath.isEmpty())
        {
        	// no temp directory available: null is returned
        }
        else
        {
        	workingDirectoryPath += File.separator + UUID.randomUUID().toString();
        	File existingDirectory = new File(workingDirectoryPath);
        	if (!existingDirectory.isDirectory())
        	{
        		// not existing directory : create
        		boolean isCreated = existingDirectory.mkdir();
        		mLogger.info("Create Temp directory : " + workingDirectoryPath + ", with result : " + isCreated);
        		if(isCreated)
        		{
        			workingDirectory = existingDirectory;
        		}
        		else
        		{
        			// failed to create temp directory: null is returned
        		}
        	}
        	else
        	{
        		workingDirectory = existingDirectory;
        	}
        }
        return workingDirectory;
	}
	
	/**
	 * Checks out two streams of the template component: its Authoring stream for the target
	 * format, and a Derived stream in CGR format. Each file is written under localDirectoryPath
	 * using the stream name returned by the checkout. Its path is recorded in mAuthFilePath or
	 * mVisuFilePath by stream kind, and a stream of any other kind is downloaded but not recorded.
	 */
	private void checkoutTemplateFiles(IENOXContext context, String templatePid, String targetAuthoringFormat, final String localDirectoryPath) throws Exception
	{
		IENOXComponentId templateId = ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, templatePid);

		Map<IENOXComponentId, List<ENOXStreamInformation>> compToStreamInfoForCheckoutMap = new HashMap<IENOXComponentId, List<ENOXStreamInformation>>();
		List<ENOXStreamInformation> addStreamList = new ArrayList<ENOXStreamInformation>();

		// For Authoring
		String streamId = UUID.randomUUID().toString();
		String streamFormatToCheckOut = "Derived";

		String id3D = UUID.randomUUID().toString();

		String streamFormat3D = "CGR";

		ENOXStreamInformation streamInfo = new ENOXStreamInformation(streamId, "Authoring", null , templateId, targetAuthoringFormat);
		ENOXStreamInformation streamInfo3D = new ENOXStreamInformation(id3D, streamFormatToCheckOut, streamFormat3D, templateId, targetAuthoringFormat);

		addStreamList.add(streamInfo);
		addStreamList.add(streamInfo3D);

		compToStreamInfoForCheckoutMap.put(templateId, addStreamList);

		// The false argument is passed unchanged to the checkout service; the result maps each
		// ticket to the streams it serves.
		Map<ENOXTicketInformation, List<ENOXStreamInformation>> ticketDictionary =
				_xCadNavServices.checkOutXCADFilesForMultipleTickets(context, compToStreamInfoForCheckoutMap, false);

		mLogger.debug("Tickets for checkout : " + ticketDictionary);
		if(null != ticketDictionary && !ticketDictionary.isEmpty())
		{

			for(Map.Entry<ENOXTicketInformation, List<ENOXStreamInformation>> eachTicketInfo : ticketDictionary.entrySet()) {
				String strURL = eachTicketInfo.getKey().getsActionURL();
				String strTicket = eachTicketInfo.getKey().getsTicket();
				List<ENOXStreamInformation> listStreamInformation = eachTicketInfo.getValue();
				for(ENOXStreamInformation eachStreamInformation : listStreamInformation) {
					//directory path on local file system where you want to create phsical file
					//create outputstream source class that implement method getNextOutputStream()
					//that will be called by FCS
					final String sStreamName = eachStreamInformation.getStreamName();
					if(null != sStreamName && !sStreamName.isEmpty())
					{
						final String lFilePath = localDirectoryPath + File.separator + sStreamName;
						mLogger.debug("File path : " + lFilePath);
						// FCS calls this source to obtain the stream for the download. Each call
						// opens the same path with FileOutputStream, which truncates any earlier
						// content.
						OutputStreamSource outputStreamSource = new OutputStreamSource() {
							@Override
							public OutputStream getNextOutputStream(String originatorID, boolean isJavaMCFS) throws IOException {
								return new BufferedOutputStream(new FileOutputStream(new File(lFilePath)));
							}
						};
						//Open output stream
						String lCookie = this.mDBContext.getSession().getCookieString();
						String lMCSURLInternal = this.mDBContext.getSession().getHost();
						FcsClient.checkout(strTicket, strURL, lCookie , null, outputStreamSource, lMCSURLInternal, null, true);

						if("Authoring".equals(eachStreamInformation.getStreamKind()))
						{
							mAuthFilePath = lFilePath;
						}
						else if("Derived".equals(eachStreamInformation.getStreamKind()))
						{
							mVisuFilePath = lFilePath;
						}
					}
					else
					{
						throw new Exception("File name is empty for Checkout Stream : " + eachStreamInformation);
					}
				}
			}
		}
		else
		{
			throw new Exception("No ticket to process.");
		}
	}

	/**
	 * String.replace(char, char) already replaces every "&", so the loop exits after one pass.
	 * Only "&" is changed, after trimming: "  A&B & C " becomes "A_B _ C".
	 */
	private String getFileNameFromTitle(String lTitle) {
		String retTitle = lTitle.trim();
		while(retTitle.contains("&"))
		{
			retTitle = retTitle.replace('&', '_');
		}
		return retTitle;
	}
}
