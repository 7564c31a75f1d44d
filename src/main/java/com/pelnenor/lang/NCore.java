/*
 * Holds the Android context in a volatile static, so every thread sees the latest setContext, and
 * checks permissions against it. getSubTypesOf lists class names under the base class's root
 * package, from directories through the recursive collect or from jar entries, then loads each
 * name and keeps the concrete subtypes.
 */
package com.pelnenor.lang;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelnenor.jna.ptr.HNObjectByReference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Process-wide services: the Android context, permission checks and the class-path scan.
 */
public final class NCore {

	/**
	 * Asks the runtime for a native type, returned through rhValue.
	 */
	public interface NativeTypeOf {
		int typeOf(HNObjectByReference rhValue);
	}

	private static volatile Context context;

	private NCore() {
	}

	public static void setContext(Context value) {
		context = value;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Throws SecurityException unless the context holds the permission.
	 */
	public static void checkPermission(String permission) {
		// The context is read into a local once, so the null check and the permission check use
		// the same one even if another thread calls setContext in between.
		Context ctx = context;
		if (ctx == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (ctx.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission " + permission + " is not granted");
		}
	}

	/**
	 * Every concrete class on the class path, in the base class's top-level packages, that extends
	 * or implements base.
	 */
	public static <T> List<Class<? extends T>> getSubTypesOf(Class<T> base) throws IOException {
		ClassLoader loader = base.getClassLoader();
		String[] parts = base.getName().split("\\.");
		// The root is the first two name segments, e.g. com.pelnenor.lang.NObject gives
		// "com/pelnenor"; a name of two or fewer segments such as "a.B" gives only "a".
		String root = parts.length > 2 ? parts[0] + "/" + parts[1] : parts[0];
		List<String> names = new ArrayList<String>();
		Enumeration<URL> urls = loader.getResources(root);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				try {
					File dir = new File(url.toURI());
					collect(dir, root.replace('/', '.'), names);
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
			} else if ("jar".equals(url.getProtocol())) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					String name = entries.nextElement().getName();
					if (name.startsWith(root + "/") && name.endsWith(".class")) {
						// Drops the six characters of ".class" and turns slashes into dots, e.g.
						// "com/pelnenor/lang/NType.class" becomes "com.pelnenor.lang.NType".
						names.add(name.substring(0, name.length() - 6).replace('/', '.'));
					}
				}
			}
		}
		List<Class<? extends T>> result = new ArrayList<Class<? extends T>>();
		for (String name : names) {
			Class<?> cls;
			try {
				// The class is loaded without initialization, so no static block runs during the
				// scan; a name that fails to load or link is skipped.
				cls = Class.forName(name, false, loader);
			} catch (ClassNotFoundException | LinkageError e) {
				continue;
			}
			// Interfaces count as abstract here and are dropped along with base itself; the
			// contains check drops a class found under more than one resource URL.
			if (cls != base && base.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers()) && !result.contains(cls)) {
				result.add(cls.asSubclass(base));
			}
		}
		return result;
	}

	private static void collect(File dir, String pkg, List<String> names) {
		File[] files = dir.listFiles();
		// listFiles gives null for a directory it cannot read, which is treated as empty.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, pkg + "." + file.getName(), names);
			} else if (file.getName().endsWith(".class")) {
				names.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
			}
		}
	}

}
