/*
 * The context a coroutine runs in.
 */
package unnamed;

public interface ScopeContext {
}
