package org.zenlavia.Bundle.bundlerpc.functions;

/**
 * A callback with one argument.
 */
public interface Action1<T> extends Action {
    void call(T t);
}
