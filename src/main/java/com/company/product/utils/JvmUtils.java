package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Facts about the running JVM.
 */
public final class JvmUtils {

	private JvmUtils() {
	}

	/**
	 * The packages that the manifest of the jar of the class opens (its Add-Opens entry), or an empty text when the class is not loaded
	 * from a jar or the jar opens none.
	 */
	public static String collectAddOpensOfCurrentJar(Class<?> clazz) {
		java.security.CodeSource source = clazz.getProtectionDomain().getCodeSource();
		if (source == null) {
			return "";
		}
		try {
			File location = new File(source.getLocation().toURI());
			if (!location.isFile()) {
				return "";
			}
			try (JarFile jar = new JarFile(location)) {
				Manifest manifest = jar.getManifest();
				String addOpens = manifest == null ? null : manifest.getMainAttributes().getValue("Add-Opens");
				return addOpens == null ? "" : addOpens.trim();
			}
		} catch (IOException | java.net.URISyntaxException e) {
			return "";
		}
	}
}
