/*
 * Lists the classes of one package. The package path is resolved through the class loader, and the
 * .class names are read from a directory or from a jar. Each name is then loaded with
 * Class.forName, which also runs its static initialisers. The annotation variant filters that list
 * down to classes that carry the given annotation.
 */
package com.belrevex.fastaccess.common.hutil;

import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;

public class HPackageUtil {

	/**
	 * Reads only the .class files directly in the package's directory or jar folder; subpackages are not walked.
	 * A package with no resource gives an empty list.
	 */
	public static List<Class<?>> getAllClasseList(String packageName) {
		List<Class<?>> classList = new ArrayList<Class<?>>();
		// Package "a.b" is looked up as resource path "a/b".
		URL root = HPackageUtil.class.getClassLoader().getResource(
				packageName.replace(".", "/"));
		if(root == null) {
			return classList;
		}

		// Jar URLs are scanned through jar entries and anything else is opened as a directory URI.
		// The trailing slash on the prefix stops "a/b/" from matching entries under "a/bc/".
		File[] files = "jar".equals(root.getProtocol()) ? jarClassFiles(root, packageName.replace(".", "/") + "/")
				: new File(URI.create(root.toString())).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".class")) {
					return true;
				}
				return false;
			}
		});

		for (File file : files) {
			// Strips the suffix, so "Foo.class" becomes "Foo". A nested "Foo$Bar.class" becomes
			// "Foo$Bar", which forName loads by its binary name.
			String className = file.getName().replaceAll(".class$", "");
			Class<?> cls = null;
			try {
				cls = Class.forName(packageName + "." + className);
			} catch (ClassNotFoundException e) {
				// A listed class that cannot be loaded aborts the whole scan.
				throw HException.cast(e);
			}
			classList.add(cls);
		}
		return classList;
	}

	/**
	 * The .class entries directly under dir inside the jar of root, as files of the same names.
	 */
	private static File[] jarClassFiles(URL root, String dir) {
		List<File> files = new ArrayList<File>();
		try {
			for (JarEntry entry : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
				String name = entry.getName();
				// The slash check drops deeper entries: with dir "a/b/", "a/b/C.class" is kept and
				// "a/b/c/D.class" is skipped.
				if (name.startsWith(dir) && name.endsWith(".class") && name.indexOf('/', dir.length()) < 0) {
					// The File only carries the entry name, and getName later returns its last
					// segment.
					files.add(new File(name));
				}
			}
		} catch (IOException e) {
			throw HException.cast(e);
		}
		return files.toArray(new File[0]);
	}

	public static Class<?>[] getAllClasses(String packageName) {
		return getAllClasseList(packageName).toArray(new Class[0]);
	}

	public static Class<?>[] getAllClasses(String packageName,
			Class<? extends Annotation> annotationClass) {
		List<Class<?>> allClasseList = getAllClasseList(packageName);
		List<Class<?>> newClasseList = new ArrayList<Class<?>>();
		for (Class<?> clazz : allClasseList) {
			// getAnnotation sees only annotations retained at runtime.
			Annotation annotation = clazz.getAnnotation(annotationClass);
			if (annotation != null) {
				newClasseList.add(clazz);
			}
		}
		return newClasseList.toArray(new Class[0]);
	}
}
