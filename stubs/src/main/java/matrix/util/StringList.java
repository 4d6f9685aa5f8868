/* Stand-in for the PLM platform: list of strings. */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public StringList() {
	}
}
