/*
 * The second handler of a HandlerPair.
 */
package unnamed;

public interface SecondaryHandler extends Handle {
}
