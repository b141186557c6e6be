/*
 * The implementation for SDK 34 and later, and for an unknown SDK.
 */
package unnamed;

public final class CurrentCompatImpl implements CompatImpl {
}
