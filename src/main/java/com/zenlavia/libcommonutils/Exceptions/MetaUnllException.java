package com.zenlavia.libcommonutils.Exceptions;

/** Thrown when the app's manifest carries no meta-data value under the asked name. */
public class MetaUnllException extends Exception {
    public MetaUnllException(String message) {
        super(message);
    }
}
