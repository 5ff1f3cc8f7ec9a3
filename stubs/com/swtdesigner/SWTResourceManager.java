/*
 * Stand-in for the resource manager that the GUI designer generates beside
 * SWT programs; it is not served by any package registry. Only the member the
 * program calls: images loaded as class-path resources, created on the current
 * Display and cached by path.
 */
package com.swtdesigner;

import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static HashMap<String, Image> images = new HashMap<String, Image>();

	public static Image getImage(Class<?> clazz, String path) {
		Image image = images.get(path);
		if (image == null || image.isDisposed()) {
			InputStream stream = clazz.getResourceAsStream(path);
			if (stream == null)
				return null;
			image = new Image(Display.getCurrent(), stream);
			images.put(path, image);
		}
		return image;
	}
}
