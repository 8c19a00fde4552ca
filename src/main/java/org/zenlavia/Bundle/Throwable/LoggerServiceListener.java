package org.zenlavia.Bundle.Throwable;

/**
 * The service name under which LoggerManager publishes the registry of log listeners.
 */
public interface LoggerServiceListener {
}
