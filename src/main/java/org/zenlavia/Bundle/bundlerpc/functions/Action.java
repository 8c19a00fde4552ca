package org.zenlavia.Bundle.bundlerpc.functions;

/**
 * Marker of the callback types an RPC call can carry. CallbackHandler leaves the class names of
 * Action parameters uncompared, since the two sides give them different type arguments.
 */
public interface Action {
}
