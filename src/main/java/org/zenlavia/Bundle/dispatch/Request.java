package org.zenlavia.Bundle.dispatch;

/**
 * Takes processors' replies. msgid is the processor's hashCode, under which ProcessorManager keeps
 * the caller's WorkerCallback; false when no call waits under it (replied, timed out, unknown).
 */
public interface Request {
    boolean reply(int msgid, Object... replyObj);
}
