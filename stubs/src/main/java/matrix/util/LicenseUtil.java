/* Stand-in for the PLM platform: the licence server. It always refuses: every option is "false". */
package matrix.util;

import java.util.Arrays;

import matrix.db.Context;

public class LicenseUtil {

	public static String[] validateOptions(Context context, String[] options) {
		String[] answer = new String[options.length];
		Arrays.fill(answer, "false");
		return answer;
	}
}
