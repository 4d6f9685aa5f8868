/* Stand-in for the PLM platform: an object id, equal to the ids of the same kind with the same public id. */
package standin;

import java.util.Objects;

import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

public abstract class ObjectId implements IENOXObjectId {

	private final String publicId;

	protected ObjectId(String publicId) {
		this.publicId = publicId;
	}

	@Override
	public String getPublicId() {
		return publicId;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && Objects.equals(publicId, ((ObjectId) other).publicId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(publicId);
	}

	@Override
	public String toString() {
		return publicId;
	}
}
