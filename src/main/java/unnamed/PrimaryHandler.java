/*
 * The first handler of a HandlerPair.
 */
package unnamed;

public interface PrimaryHandler extends Handle {
}
