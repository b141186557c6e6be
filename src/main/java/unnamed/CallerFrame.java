/*
 * A frame of a suspended call chain: the frame of its caller, or null.
 */
package unnamed;

public interface CallerFrame {
    CallerFrame getCallerFrame();
}
