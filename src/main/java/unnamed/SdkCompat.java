/*
 * Picks one CompatImpl at class load: LegacyCompatImpl when SdkInfo.sdkVersion is known and below
 * 34, CurrentCompatImpl otherwise, including when it is null.
 */
package unnamed;

public abstract class SdkCompat {
    public static final CompatImpl impl;

    static {
        Integer num = SdkInfo.sdkVersion;
        if (num != null && num.intValue() < 34) {
            impl = new LegacyCompatImpl();
        } else {
            impl = new CurrentCompatImpl();
        }
    }
}
