package org.osgi.framework;

import android.content.pm.PackageInfo;

import java.util.Dictionary;

/**
 * An installed bundle of the framework. Unlike the standard OSGi interface, the version is a
 * plain String and a bundle carries the PackageInfo parsed from its AndroidManifest.
 */
public interface Bundle {
    int UNINSTALLED = 0x00000001;
    int INSTALLED = 0x00000002;
    int RESOLVED = 0x00000004;
    int STARTING = 0x00000008;
    int STOPPING = 0x00000010;
    int ACTIVE = 0x00000020;

    long getBundleId();

    int getState();

    String getSymbolicName();

    String getName();

    String getVersion();

    String getLocation();

    Dictionary getHeaders();

    PackageInfo getPackageInfo();

    BundleContext getBundleContext();

    void start() throws BundleException;

    /** Starts the bundle (on the caller's thread) and reports the outcome to callback. */
    void start(StartCallback callback);

    void stop() throws BundleException;

    void update() throws BundleException;

    void update(java.io.InputStream in) throws BundleException;

    void uninstall() throws BundleException;
}
