/*
 * The implementation for SDKs below 34.
 */
package unnamed;

public final class LegacyCompatImpl implements CompatImpl {
}
