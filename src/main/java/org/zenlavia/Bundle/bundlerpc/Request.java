package org.zenlavia.Bundle.bundlerpc;

/**
 * RPCManager's object pool: an object is kept under its hashCode, so only that int has to travel
 * (in an Intent, say) for the other side to take the object back.
 */
public interface Request {
    int putObjectPool(Object object);

    Object getObjectPool(int hashCode);

    Object popObjectPool(int hashCode);

    void removeObjectPool(int hashCode);
}
