package org.cymeza.androidPlugin.util;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class check2apkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void archivesWithoutSignatureDoNotMatch() throws Exception {
		String unsigned = tmp.newFile("a.apk").getPath();
		assertFalse(check2apk.check2apk(RuntimeEnvironment.getApplication(), unsigned, unsigned));
		assertFalse(check2apk.check2apk(RuntimeEnvironment.getApplication(), unsigned, tmp.getRoot() + "/missing.apk"));
	}
}
