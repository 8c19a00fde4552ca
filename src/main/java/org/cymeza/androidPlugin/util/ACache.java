package org.cymeza.androidPlugin.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A small file-backed cache: one file per key under the app's cache dir, holding either UTF-8 text
 * or a serialized object. A key has one value; putting a string over an object (or the reverse)
 * replaces it. Values survive a process restart.
 */
public class ACache {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Map<String, ACache> instances = new HashMap<String, ACache>();

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context ctx) {
		return get(new File(ctx.getCacheDir(), "ACache"));
	}

	private static ACache get(File dir) {
		synchronized (instances) {
			ACache cache = instances.get(dir.getAbsolutePath());
			if (cache == null) {
				cache = new ACache(dir);
				instances.put(dir.getAbsolutePath(), cache);
			}
			return cache;
		}
	}

	public void put(String key, String value) {
		write(key, value == null ? new byte[0] : value.getBytes(UTF8));
	}

	public void put(String key, Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			write(key, bytes.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException("ACache: cannot serialize " + key, e);
		}
	}

	/**
	 * The text stored under key, or null when there is none.
	 */
	public String getAsString(String key) {
		byte[] data = read(key);
		return data == null ? null : new String(data, UTF8);
	}

	/**
	 * The object stored under key; null when there is none or the key holds text.
	 * 
	 * @throws RuntimeException when the file is an object that cannot be read back (e.g. its class
	 *         changed)
	 */
	public Object getAsObject(String key) {
		byte[] data = read(key);
		if (data == null || data.length < 2 || (data[0] & 0xff) != 0xac || (data[1] & 0xff) != 0xed) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
				@Override
				protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException,
						ClassNotFoundException {
					// classes of the app first, so a value put by the app's code reads back
					try {
						return Class.forName(desc.getName(), false, ACache.class.getClassLoader());
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			};
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("ACache: cannot read " + key, e);
		}
	}

	private File file(String key) {
		// encoded, so any key is one valid file name and two keys never share a file
		try {
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private void write(String key, byte[] data) {
		synchronized (this) {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new RuntimeException("ACache: cannot create " + dir);
			}
			File target = file(key);
			File tmp = new File(dir, target.getName() + ".tmp");
			try {
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				if (!tmp.renameTo(target)) {
					target.delete();
					if (!tmp.renameTo(target)) {
						throw new IOException("rename failed");
					}
				}
			} catch (IOException e) {
				tmp.delete();
				throw new RuntimeException("ACache: cannot write " + key, e);
			}
		}
	}

	private byte[] read(String key) {
		synchronized (this) {
			File f = file(key);
			if (!f.isFile()) {
				return null;
			}
			try {
				InputStream in = new FileInputStream(f);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					return out.toByteArray();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
	}
}
