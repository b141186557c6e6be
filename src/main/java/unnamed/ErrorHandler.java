/*
 * Handle that receives a Throwable and returns a boolean result.
 */
package unnamed;

public interface ErrorHandler extends Handle {
    boolean handle(Throwable error);
}
