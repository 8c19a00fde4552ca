/*
 * Writes a jar holding only a plain-text AndroidManifest.xml and parses it with
 * PlugInfo.fromArchive. It then checks intent lookups, component lists and provider fields, and
 * that an empty archive gives null.
 */
package org.cymeza.androidPlugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlugInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Class names resolve against package p.q. ".Sync" becomes p.q.Sync, and "Plain", without a
	 * dot, becomes p.q.Plain. The full name a.b.Boot is kept as it is.
	 */
	private static final String MANIFEST = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"p.q\">"
			+ "<application>"
			+ "<service android:name=\".Sync\"><intent-filter><action android:name=\"p.SYNC\"/>"
			+ "<data android:scheme=\"zen\" android:host=\"h\"/></intent-filter></service>"
			+ "<service android:name=\"Plain\"/>"
			+ "<receiver android:name=\"a.b.Boot\"><intent-filter><action android:name=\"p.SYNC\"/></intent-filter></receiver>"
			+ "<provider android:name=\".Prov\" android:authorities=\"p.q.prov\"/>"
			+ "</application></manifest>";

	@Test
	public void findsComponentsByIntentFromAnArchiveManifest() throws Exception {
		File zip = tmp.newFile("b.jar");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		// The manifest is plain XML text, not Android's compiled binary form.
		out.write(MANIFEST.getBytes("UTF-8"));
		out.close();
		PlugInfo pi = PlugInfo.fromArchive(zip);

		// Both the action and the data's scheme and host (zen, h) must match the Sync filter.
		assertEquals(Arrays.asList("p.q.Sync"),
				pi.findClassNameByIntent(new Intent("p.SYNC", Uri.parse("zen://h/x")), PlugInfo.SERVICE));
		// wrong data, or a receiver asked for as a service: no match
		assertEquals(0, pi.findClassNameByIntent(new Intent("p.SYNC", Uri.parse("zen://other")), 4).size());
		// The receiver's filter has no data element, so an intent with only the action matches it.
		assertEquals(Arrays.asList("a.b.Boot"), pi.findClassNameByIntent(new Intent("p.SYNC"), PlugInfo.RECEIVER));
		// explicit: by class name; a component without filter is reached only so
		Intent explicit = new Intent().setComponent(new ComponentName("host.pkg", "p.q.Plain"));
		assertEquals(Arrays.asList("p.q.Plain"), pi.findClassNameByIntent(explicit, 4));
		assertEquals(2, pi.getServices().size());
		// Services keep manifest order, so index 1 is Plain, whose filter is null.
		assertNull(pi.getServices().get(1).filter);
		assertEquals("p.q.prov", pi.getProviders().get(0).authority);
		assertEquals("p.q.Prov", pi.getProviders().get(0).name);

		// A zero-length file gives null rather than throwing.
		assertNull(PlugInfo.fromArchive(tmp.newFile("empty.jar")));
	}
}
