/* Stand-in for the PLM platform: description of a file stream of a component. */
package com.lanvebex.enox.common.services.itf.utility;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;

public class ENOXStreamInformation {

	private final String streamName;
	private final String correlationId;
	private final String streamKind;
	private final String streamFormat;
	private final String displayName;
	private final String extension;
	private final String md5;
	private final String objectKind;
	private final String path;
	private final String authoringFormat;
	private final Object options;
	private final IENOXComponentId componentId;

	public ENOXStreamInformation(String streamName, String correlationId, String streamKind, String streamFormat, String displayName,
			String extension, String md5, String objectKind, String path, String authoringFormat, Object options) {
		this.streamName = streamName;
		this.correlationId = correlationId;
		this.streamKind = streamKind;
		this.streamFormat = streamFormat;
		this.displayName = displayName;
		this.extension = extension;
		this.md5 = md5;
		this.objectKind = objectKind;
		this.path = path;
		this.authoringFormat = authoringFormat;
		this.options = options;
		this.componentId = null;
	}

	public ENOXStreamInformation(String streamName, String correlationId, String streamKind, String streamFormat, String displayName,
			String extension, String md5, String objectKind, String authoringFormat, Object options) {
		this(streamName, correlationId, streamKind, streamFormat, displayName, extension, md5, objectKind, null, authoringFormat, options);
	}

	public ENOXStreamInformation(String correlationId, String streamKind, String streamFormat, IENOXComponentId componentId,
			String authoringFormat) {
		this.streamName = null;
		this.correlationId = correlationId;
		this.streamKind = streamKind;
		this.streamFormat = streamFormat;
		this.displayName = null;
		this.extension = null;
		this.md5 = null;
		this.objectKind = null;
		this.path = null;
		this.authoringFormat = authoringFormat;
		this.options = null;
		this.componentId = componentId;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getStreamKind() {
		return streamKind;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getStreamFormat() {
		return streamFormat;
	}

	public String getMd5() {
		return md5;
	}

	public String getAuthoringFormat() {
		return authoringFormat;
	}

	public IENOXComponentId getComponentId() {
		return componentId;
	}
}
