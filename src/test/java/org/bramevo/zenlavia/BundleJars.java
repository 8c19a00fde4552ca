/*
 * Writes a jar for tests into a given directory. The jar has three parts: a manifest with
 * Manifest-Version plus name and value header pairs from the caller, an optional
 * AndroidManifest.xml entry written as UTF-8 text, and the bytecode of each given class, copied
 * from that class's own loader.
 */
package org.bramevo.zenlavia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** The tests' bundle jars, made of test classes. */
public final class BundleJars {
    private BundleJars() {
    }

    /**
     * The jar dir/fileName with these manifest headers (name, value, ...), androidManifest (unless null)
     * as its plain-text AndroidManifest.xml, and the class files of classes.
     */
    public static File jar(File dir, String fileName, String androidManifest, Class<?>[] classes, String... headers)
            throws IOException {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // headers must have an even length; for an odd length, the last pass reads headers[i + 1]
        // past the end and throws.
        for (int i = 0; i < headers.length; i += 2) {
            mf.getMainAttributes().putValue(headers[i], headers[i + 1]);
        }
        File f = new File(dir, fileName);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
        // A null androidManifest leaves out the AndroidManifest.xml entry entirely.
        if (androidManifest != null) {
            out.putNextEntry(new JarEntry("AndroidManifest.xml"));
            out.write(androidManifest.getBytes("UTF-8"));
        }
        for (Class<?> c : classes) {
            // The entry path follows the binary name, so BundleComponentsTest$Notes becomes
            // org/bramevo/zenlavia/BundleComponentsTest$Notes.class, the path a class loader asks
            // for.
            String entry = c.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(entry));
            // Reads the compiled class file as a resource from the loader that defined the class.
            InputStream in = c.getClassLoader().getResourceAsStream(entry);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(b)) != -1; ) {
                bytes.write(b, 0, n);
            }
            in.close();
            out.write(bytes.toByteArray());
            out.closeEntry();
        }
        out.close();
        return f;
    }
}
