/*
 * Stand-in for sun.awt.DrawingSurface, a JDK-internal interface (JDK 1.1 to 1.3, on the peer of
 * a Canvas) that JDK 17 no longer has. Only the member that DrawingSurfaceHandle calls.
 */
package sun.awt;

public interface DrawingSurface
{
    DrawingSurfaceInfo getDrawingSurfaceInfo();
}
