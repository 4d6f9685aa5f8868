/* Stand-in for the PLM platform: files handed to the file server for check-in. */
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamSource_3 {

	boolean hasNext();

	InputStream getInputStream() throws IOException;

	String getCorelationID();

	void next();

	void reset();
}
