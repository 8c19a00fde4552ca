package org.bramevo.moduleloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bramevo.zenlavia.BundleArchive;

/**
 * Loads classes and resources from one plug-in file (a zip/jar/apk). Dex can't be loaded on the JVM
 * host, so the classes are the JVM .class entries the file holds.
 */
public class PlugPathClassLoader extends ClassLoader {
	private final File file;
	private ZipFile zip;

	public PlugPathClassLoader(String path, ClassLoader parent) {
		super(parent);
		this.file = new File(path);
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	private synchronized ZipFile zip() throws IOException {
		if (zip == null) {
			zip = new ZipFile(file);
		}
		return zip;
	}

	/** True when the file holds the class's bytes. */
	protected boolean hasClass(String name) {
		try {
			return zip().getEntry(name.replace('.', '/') + ".class") != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			ZipFile z = zip();
			ZipEntry entry = z.getEntry(name.replace('.', '/') + ".class");
			if (entry == null) {
				throw new ClassNotFoundException(name + " not in " + file);
			}
			byte[] bytes = BundleArchive.readAll(z.getInputStream(entry));
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				String pkg = name.substring(0, dot);
				if (getPackage(pkg) == null) {
					try {
						definePackage(pkg, null, null, null, null, null, null, null);
					} catch (IllegalArgumentException e) {
						// defined meanwhile
					}
				}
			}
			return defineClass(name, bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	protected URL findResource(String name) {
		try {
			if (zip().getEntry(name) == null) {
				return null;
			}
			return new URL("jar:" + file.toURI() + "!/" + name);
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected Enumeration<URL> findResources(String name) {
		URL url = findResource(name);
		return url == null ? Collections.<URL>emptyEnumeration() : Collections.enumeration(Collections.singletonList(url));
	}

	public synchronized void close() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
				// already closed
			}
			zip = null;
		}
	}
}
