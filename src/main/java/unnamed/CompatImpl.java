/*
 * The SDK-dependent implementation SdkCompat picks.
 */
package unnamed;

public interface CompatImpl {
}
