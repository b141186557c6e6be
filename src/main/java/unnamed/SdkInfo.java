/*
 * The Android SDK version this runs on, or null when it is not on Android.
 */
package unnamed;

public abstract class SdkInfo {
    public static final Integer sdkVersion;

    static {
        Integer version;
        try {
            version = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            version = null;
        }
        sdkVersion = version;
    }
}
