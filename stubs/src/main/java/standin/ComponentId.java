/* Stand-in for the PLM platform: component id handed out by the services provider. */
package standin;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;

public class ComponentId extends ObjectId implements IENOXComponentId {

	public ComponentId(String publicId) {
		super(publicId);
	}
}
