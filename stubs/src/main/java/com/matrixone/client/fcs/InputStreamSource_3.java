/* Stand-in for the PLM platform: files handed to the file server for check-in. */
package com.matrixone.client.fcs;

public interface InputStreamSource_3 {

	void next();

	void reset();
}
