package com.lantelio.jintegra;

/**
 * Implemented by the wrappers of COM objects: gives the {@link Dispatch} they call through.
 */
public interface RemoteObjRef
{
    Dispatch getJintegraDispatch();
}
