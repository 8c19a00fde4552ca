package org.zenlavia.Bundle.dispatch;

/**
 * A processor is registered but cannot be run: its bundle is gone, or its class is no Processor.
 */
public class RunException extends Exception {
    private static final long serialVersionUID = 1L;

    public RunException(String message) {
        super(message);
    }
}
