/*
 * Checked failure thrown by bundle install, start, stop, update and uninstall.
 */
package org.osgi.framework;

public class BundleException extends Exception {
    public BundleException(String msg) {
        super(msg);
    }

    public BundleException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
