package org.zenlavia.Bundle.dispatch;

/**
 * No processor is registered for the called URI.
 */
public class NotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String uri) {
        super(uri);
    }
}
