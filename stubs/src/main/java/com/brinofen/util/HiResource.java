// Stand-in for the framework's HiResource: finds a file by path, else on the classpath.
package com.brinofen.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class HiResource {
	public static URL getResource(String name) throws MalformedURLException {
		File file = new File(name);
		if (file.isFile())
			return file.toURI().toURL();
		return HiResource.class.getClassLoader().getResource(name);
	}
}
