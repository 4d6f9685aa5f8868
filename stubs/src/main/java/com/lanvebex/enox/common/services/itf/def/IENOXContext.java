/* Stand-in for the PLM platform: the services' context over a database context. */
package com.lanvebex.enox.common.services.itf.def;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IENOXContext {

	void init(Context context, Map<?, ?> options) throws Exception;

	void open(boolean readOnly) throws Exception;

	void startTransaction(boolean update, Map<?, ?> options) throws Exception;

	void endTransaction() throws Exception;

	void abortTransaction() throws Exception;

	void close();

	boolean hasErrors();

	List<Map<String, String>> getErrors();
}
