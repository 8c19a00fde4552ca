package com.zenlavia.trust.content;

/**
 * Process-wide settings of the trust layer, written by PlugManager.init and the permission callbacks.
 */
public class PlugConstants {
    /** The app's RSA public key (base64 X.509), used to sign every request. */
    public static String PUBLICKEY = null;
    public static boolean isDebug = false;
    /** Directory (ending in a separator) where downloads and merged files are cached. */
    public static String PLUGCATCH_PATH = null;
    /** The telephony device id, once READ_PHONE_STATE is granted. */
    public static String DEVICE_ID = null;
    /** The connection type, once ACCESS_NETWORK_STATE is granted. */
    public static String NETWORK = null;
}
