package com.lanvebex.enoauth.ps.utils;

import java.util.Map;

/**
 * Holds one decoded instance entry. Any field except the correlation id may be null when the
 * request omitted it.
 */
public class ENOInstanceWrapper {

	private String correlationid = null;
	private String instanceid = null;
	private String parentid = null;
	private String childid = null;
	private String title = null;
	private String description = null;
	/**
	 * Holds 16 entries when set, kept as the strings received.
	 */
	private String[] position = null;
	private String order = null;
	private Map<String, String> userAttributes = null;
	private String type = null;


	/**
	 * Class constructor specifying some attributes.
	 * @param correlationid Correlation id used for internal identifications and associations.
	 * @param instanceid Instance 3DID.
	 * @param parentid Instance 3DID of parent node in topology.
	 * @param childid Instance 3DID of child node in topology.
	 * @param title Title to be set on node.
	 * @param description Description to be set on node.
	 * @param position Position to be set on node.
	 * @param order Order to be set on node.
	 * @param userAttributes Attributes map to be set on node.
	 * @param type Type to be set on node.
	 */
	public ENOInstanceWrapper(String correlationid, String instanceid, String parentid, String childid,
			String title, String description, String[] position, String order, Map<String, String> userAttributes, String type) {
		super();
		this.correlationid = correlationid;
		this.instanceid = instanceid;
		this.parentid = parentid;
		this.childid = childid;
		this.title = title;
		this.description = description;
		// Stores the array and map references passed in, and the getters return those same
		// references, so changes made through them show here.
		this.position = position;
		this.order = order;
		this.userAttributes = userAttributes;
		this.type = type;
	}
	public String getCorrelationId() {
		return correlationid;
	}

	/**
	 * Returns instance 3DID.
	 * @return instance 3DID.
	 */
	public String getInstanceId() {
		return instanceid;
	}

	/**
	 * The instance id is the only field that can change after construction.
	 */
	public void setInstanceId(String instanceId) {
		this.instanceid = instanceId;
	}

	/**
	 * Returns parent instance 3DID.
	 * @return parent instance 3DID.
	 */
	public String getParentId() {
		return parentid;
	}

	/**
	 * Returns child instance 3DID.
	 * @return child instance 3DID.
	 */

	public String getChildId() {
		return childid;
	}

	/**
	 * Returns title to be set on node.
	 * @return title to be set on node.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns description to be set on node.
	 * @return description to be set on node.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns position to be set on node.
	 * @return position to be set on node.
	 */
	public String[] getPosition() {
		return position;
	}

	/**
	 * Returns order to be set on node.
	 * @return order to be set on node.
	 */
	public String getOrder() {
		return order;
	}

	/**
	 * Returns attributes map to be set on node.
	 * @return attributes map to be set on node.
	 */
	public Map<String, String> getUserMapping() {
		return userAttributes;
	}

	/**
	 * Returns type to be set on node.
	 * @return type to be set on node.
	 */
	public String getType() {
		return type;
	}

}
