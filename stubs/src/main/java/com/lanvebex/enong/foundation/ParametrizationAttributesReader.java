/* Stand-in for the PLM platform: reader of the attributes that custom types and extensions
 * declare, from the store's seed. */
package com.lanvebex.enong.foundation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import standin.Store;

public class ParametrizationAttributesReader {

	public static Set<String> getCustoExtensionAttributesWithSixW(Context context, String extension) {
		return new HashSet<>(Store.get().extensionAttributes.getOrDefault(extension, List.of()));
	}

	public static Set<String> getTypeAttributesWithSixW(Context context, String type) {
		return new HashSet<>(Store.get().typeAttributes.getOrDefault(type, List.of()));
	}
}
