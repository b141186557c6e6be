/*
 * Looks up this app's own PackageInfo with no extra flags. The PackageInfoFlags overload exists
 * only from API 33, and NameNotFoundException propagates to the caller.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoHelper {
    public static PackageInfo selfPackageInfo(PackageManager packageManager, Context context)
        throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(
            context.getPackageName(),
            PackageManager.PackageInfoFlags.of(0L));
    }
}
