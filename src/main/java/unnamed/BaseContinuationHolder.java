/*
 * Names the base continuation class for stack trace recovery.
 */
package unnamed;

public final class BaseContinuationHolder {
}
