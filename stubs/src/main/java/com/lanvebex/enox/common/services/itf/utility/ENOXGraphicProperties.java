/* Stand-in for the PLM platform: graphic properties of an object. */
package com.lanvebex.enox.common.services.itf.utility;

import java.util.Map;

import com.lanvebex.enox.common.services.itf.def.IENOXGraphicProperties;

public class ENOXGraphicProperties implements IENOXGraphicProperties {

	public enum GraphicPropertyType {
		Color, LineType, Opacity, Width
	}

	private final Boolean show;
	private final int[] colorRGB;
	private final int opacity;
	private final Map<GraphicPropertyType, Boolean> inheritance;

	public ENOXGraphicProperties(Boolean show, int[] colorRGB, int opacity, Map<GraphicPropertyType, Boolean> inheritance) {
		this.show = show;
		this.colorRGB = colorRGB;
		this.opacity = opacity;
		this.inheritance = inheritance;
	}

	public Boolean getShow() {
		return show;
	}

	public int[] getColorRGB() {
		return colorRGB;
	}

	public int getOpacity() {
		return opacity;
	}

	public Boolean getInheritance(GraphicPropertyType type) {
		return inheritance == null ? null : inheritance.get(type);
	}
}
