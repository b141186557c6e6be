/*
 * A handler that can be registered.
 */
package unnamed;

public interface Handle {
}
