/*
 * Names the artificial frame that marks a coroutine boundary in recovered stack traces.
 */
package unnamed;

public final class BoundaryFrame {
}
