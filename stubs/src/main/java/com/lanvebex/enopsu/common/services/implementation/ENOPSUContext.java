/* Stand-in for the PLM platform: the services' context. A transaction started here is ended by
 * endTransaction and dropped by abortTransaction; the services record the errors they meet here. */
package com.lanvebex.enopsu.common.services.implementation;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import standin.Store;

public class ENOPSUContext implements IENOXContext {

	private Context mContext;
	private Store.Data mSaved;
	private Map<?, ?> mTransactionOptions;
	private final List<Map<String, Object>> mErrors = new ArrayList<>();

	@Override
	public void init(Context context, Map<?, ?> options) {
		mContext = context;
	}

	@Override
	public void open(boolean readOnly) {
	}

	@Override
	public void startTransaction(boolean update, Map<?, ?> options) {
		mSaved = update ? Store.get().snapshot() : null;
		mTransactionOptions = options;
	}

	/** An option that the transaction was started with, or null. */
	public Object getTransactionOption(String name) {
		return mTransactionOptions == null ? null : mTransactionOptions.get(name);
	}

	@Override
	public void endTransaction() {
		mSaved = null;
	}

	@Override
	public void abortTransaction() {
		if (mSaved != null) {
			Store.get().restore(mSaved);
			mSaved = null;
		}
	}

	@Override
	public void close() {
		abortTransaction();
	}

	public Context getSecondaryContext() {
		return mContext;
	}

	@Override
	public boolean hasErrors() {
		return !mErrors.isEmpty();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Map<String, String>> getErrors() {
		return (List) mErrors;
	}

	public void addError(ENOXError error) {
		addError(error.getFunctionalAction(), error.getObjectRelatedIdentifierPath(), error.getMessage());
	}

	/** Records that the store lacks an object, related to the id or ids that the caller names. */
	public void addNotFound(Object relatedIds, String publicId) {
		addError(ENOXDeclarations.sErrorRetrieveObject, relatedIds, "Object not found: " + publicId);
	}

	/** Records an error in the map form that the callers read: the related id is a String or a List. */
	public void addError(String functionalAction, Object relatedIds, String message) {
		Map<String, Object> error = new HashMap<>();
		error.put(ENOXDeclarations.sErrorFunctionalActionKey, functionalAction);
		error.put(ENOXDeclarations.sErrorObjectIdOrPathIdsRelatedKey, relatedIds);
		error.put(ENOXDeclarations.sErrorMessageKey, message);
		mErrors.add(error);
	}
}
