package org.zenlavia.Bundle.Throwable;

/**
 * A log sink: script names the module the entry belongs to.
 */
public interface LoggerService {
    void logger(String script, String TAG, int Level, String stackTrace, String msg);

    void logger(String script, String TAG, int Level, Throwable stackTrace, String msg);
}
