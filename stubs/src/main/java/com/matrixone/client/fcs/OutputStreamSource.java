/* Stand-in for the PLM platform: destination of files checked out of the file server. */
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamSource {

	OutputStream getNextOutputStream(String originatorId, boolean isJavaMCFS) throws IOException;
}
