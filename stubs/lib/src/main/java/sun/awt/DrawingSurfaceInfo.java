/*
 * Stand-in for sun.awt.DrawingSurfaceInfo, a JDK-internal interface (JDK 1.1 to 1.3) that JDK 17
 * no longer has: locks a peer's native drawing surface and gives the platform object that holds
 * its window handle. Only the members that DrawingSurfaceHandle calls.
 */
package sun.awt;

public interface DrawingSurfaceInfo
{
    int lock();

    void unlock();

    Object getSurface();
}
