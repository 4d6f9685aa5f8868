/* Stand-in for the PLM platform: instance id handed out by the services provider. */
package standin;

import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;

public class InstanceId extends ObjectId implements IENOXInstanceId {

	public InstanceId(String publicId) {
		super(publicId);
	}
}
