/*
 * Holds a shared palette of twenty RGB colors on an interface, so its fields are implicitly
 * public, static and final and are reached without an instance.
 */
package com.normenix.util;

import java.awt.Color;

public interface ColorSchemer{
	static String RED = "";
	/**
	 * Valid indexes run from 0 to 19.
	 */
	static Color[] color = {
		new Color(51, 0, 204),
		new Color(153, 0, 204),
		new Color(0, 204, 153),
		new Color(204, 0, 153),
		new Color(204, 153, 0),
		new Color(0, 153, 204),
		new Color(204, 0, 51),
		new Color(51, 153, 153),
		new Color(255, 153, 153),
		new Color(102, 51, 155),
		new Color(255, 51, 255),
		new Color(153, 255, 153),
		new Color(153, 153, 255),
		new Color(51, 0, 51),
		new Color(255, 102, 51),
		new Color(153, 153, 51),
		new Color(153, 255, 255),
		new Color(102, 51, 0),
		new Color(51, 204, 51),
		new Color(153, 0, 0)
	};
}
