// Stand-in for the Belteza viewer's GL utilities: text drawing only records the text.
package com.belteza.api.gl;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class GLUtil {

	private static final int KEPT = 100;
	private static final List<String> texts = new ArrayList<>();

	public static synchronized void renderText(GL2 gl, String text, Vec4 position, Color background, Color foreground, float maxDistance, boolean centred) {
		texts.add(text);
		if (texts.size() > KEPT) {
			texts.remove(0);
		}
	}

	/** The last rendered texts, oldest first. */
	public static synchronized List<String> getRenderedTexts() {
		return new ArrayList<>(texts);
	}
}
