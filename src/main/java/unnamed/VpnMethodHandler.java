/*
 * Answers channel method calls for the VPN activity, and kind fixes which group of method names an
 * instance serves. Kind 0 starts and stops the tunnel, 1 reports device facts, 2 lists and checks
 * installed apps, 3 hands lookupViaSocks to a background ResultTask, and any other value covers
 * version queries and APK installs. Every branch reads or writes state on the shared MainActivity
 * or calls into it. Each call is answered on result directly, except lookupViaSocks and
 * installApk, which pass result on to code that replies later.
 */
package unnamed;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;

import com.example.dgt_vpn.MainActivity;
import com.example.dgt_vpn.vpn.KirovVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class VpnMethodHandler implements MethodCallHandler {
    /**
     * Set once in the constructor and only read by the switch, so an instance never answers names
     * from another group; an unknown name within the group gets notImplemented.
     */
    public final int kind;
    public final MainActivity activity;

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        // Used when a list argument is absent, so the filtering loops run zero times instead of
        // failing on null.
        Iterable empty = EmptyLists.INSTANCE;
        switch (this.kind) {
            case 0: {
                String method = (String) call.method;
                if (method.equals("start")) {
                    // The path is stored before it is checked, so a rejected start still replaces
                    // the activity's previous configPath, and a null argument clears it.
                    this.activity.configPath = (String) call.argument("configPath");
                    String engine = (String) call.argument("engine");
                    // The engine falls back to "hysteria" only when the argument is missing; an
                    // empty string is kept as given.
                    this.activity.engine = engine == null ? "hysteria" : engine;
                    Iterable requestedDirect = (List) call.argument("directPackages");
                    ArrayList<String> directPackages = new ArrayList<>();
                    // Elements that are not Strings are dropped silently, so ["a", 3, null]
                    // becomes ["a"].
                    for (Object item : requestedDirect == null ? empty : requestedDirect) {
                        if (item instanceof String) {
                            directPackages.add((String) item);
                        }
                    }
                    this.activity.directPackages = directPackages;
                    Iterable requestedMandatory = (List) call.argument("mandatoryPackages");
                    ArrayList<String> mandatoryPackages = new ArrayList<>();
                    for (Object item : requestedMandatory != null ? requestedMandatory : empty) {
                        if (item instanceof String) {
                            mandatoryPackages.add((String) item);
                        }
                    }
                    this.activity.mandatoryPackages = mandatoryPackages;
                    String configPath = this.activity.configPath;
                    if (configPath != null && !StringUtils.isBlank(configPath)) {
                        // On Android 13 and later, without notification permission the call
                        // only asks for it and replies success, and the VPN is not started by
                        // this call.
                        if (Build.VERSION.SDK_INT >= 33
                                && this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            this.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, MainActivity.REQUEST_NOTIFICATION_PERMISSION);
                            result.success(null);
                        } else {
                            String currentPath = this.activity.configPath;
                            if (currentPath != null && !StringUtils.isBlank(currentPath)) {
                                // VpnService.prepare returns null once the app already holds VPN
                                // consent, so the tunnel starts at once. Otherwise the consent
                                // screen is launched, and success is sent before the user answers.
                                Intent intent = VpnService.prepare(this.activity);
                                if (intent == null) {
                                    this.activity.startVpn(currentPath);
                                    result.success(null);
                                } else {
                                    this.activity.startActivityForResult(intent, MainActivity.REQUEST_VPN_PERMISSION);
                                    result.success(null);
                                }
                            } else {
                                result.error("config", "configPath is required", null);
                            }
                        }
                    } else {
                        result.error("config", "configPath is required", null);
                    }
                } else if (method.equals("stop")) {
                    // Stopping is sent to the service as a STOP action intent, and the reply does
                    // not wait for the service to act on it.
                    this.activity.startService(new Intent(this.activity, KirovVpnService.class).setAction("STOP"));
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 1: {
                String method = (String) call.method;
                if (method.equals("getDeviceName")) {
                    String manufacturer = Build.MANUFACTURER;
                    // Missing or blank build fields end up as empty strings, so they drop out of
                    // the join below instead of adding stray spaces.
                    String trimmedManufacturer = manufacturer != null ? StringUtils.trim(manufacturer).toString() : null;
                    if (trimmedManufacturer == null) {
                        trimmedManufacturer = "";
                    }
                    String model = Build.MODEL;
                    String trimmedModel = model != null ? StringUtils.trim(model).toString() : null;
                    Iterable parts = Lists.listOf(new String[]{trimmedManufacturer, trimmedModel != null ? trimmedModel : ""});
                    ArrayList<String> nonEmptyParts = new ArrayList<>();
                    for (Object part : parts) {
                        if (((String) part).length() > 0) {
                            nonEmptyParts.add((String) part);
                        }
                    }
                    // With MANUFACTURER " Acme " and MODEL "X1" the parts are "Acme" and "X1",
                    // giving "Acme X1". If both fields are empty, nothing is joined and the reply
                    // is null.
                    String deviceName = CollectionUtils.joinToString(nonEmptyParts, " ", null, null, null);
                    result.success(deviceName.length() != 0 ? deviceName : null);
                } else if (method.equals("isTelevision")) {
                    Object systemService = this.activity.getSystemService("uimode");
                    UiModeManager uiModeManager = systemService instanceof UiModeManager ? (UiModeManager) systemService : null;
                    boolean television = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
                    // Either the current UI mode or the leanback feature is enough to report a
                    // television.
                    boolean hasSystemFeature = this.activity.getPackageManager().hasSystemFeature("android.software.leanback");
                    result.success(Boolean.valueOf(television || hasSystemFeature));
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 2: {
                String method = (String) call.method;
                if (method.equals("listLaunchableApps")) {
                    try {
                        // Any Throwable becomes an "apps" error, using the message or, when that
                        // is null, the throwable's toString.
                        result.success(this.activity.listLaunchableApps());
                    } catch (Throwable th) {
                        String message = th.getMessage();
                        result.error("apps", message == null ? th.toString() : message, null);
                    }
                } else if (method.equals("checkPackages")) {
                    try {
                        Iterable requested = (List) call.argument("packages");
                        ArrayList<String> packages = new ArrayList<>();
                        for (Object item : requested != null ? requested : empty) {
                            if (item instanceof String) {
                                packages.add((String) item);
                            }
                        }
                        result.success(this.activity.getPackageInfos(packages));
                    } catch (Throwable th) {
                        String message = th.getMessage();
                        result.error("apps", message == null ? th.toString() : message, null);
                    }
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 3: {
                if (((String) call.method).equals("lookupViaSocks")) {
                    // The reply is left to the ResultTask on its own named thread, so this branch
                    // returns without touching result.
                    new Thread(new ResultTask(2, this.activity, result), "samplevpn-ip-lookup").start();
                } else {
                    result.notImplemented();
                }
                return;
            }
            default: {
                // All methods in this group share one catch, so failures such as an unknown
                // package name in getPackageInfo come back as an "update" error.
                try {
                    String method = (String) call.method;
                    if (method.equals("getVersionCode")) {
                        MainActivity mainActivity = this.activity;
                        // The long version code is cast to int before it is sent.
                        result.success(Integer.valueOf((int) mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).getLongVersionCode()));
                    } else if (method.equals("installApk")) {
                        String path = (String) call.argument("path");
                        if (path == null || StringUtils.isBlank(path)) {
                            result.error("path", "APK path is required", null);
                        } else {
                            // installApk receives result and is responsible for replying. A blank
                            // or missing path is rejected before any File is built.
                            this.activity.installApk(new File(path), result);
                        }
                    } else if (method.equals("canRequestPackageInstalls")) {
                        result.success(Boolean.valueOf(this.activity.getPackageManager().canRequestPackageInstalls()));
                    } else if (method.equals("openUnknownSourcesSettings")) {
                        MainActivity mainActivity = this.activity;
                        // The settings screen is opened for this app's own package, with
                        // FLAG_ACTIVITY_NEW_TASK added to the intent.
                        Intent data = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainActivity.startActivity(data);
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
                } catch (Throwable th) {
                    String message = th.getMessage();
                    result.error("update", message == null ? th.toString() : message, null);
                }
                return;
            }
        }
    }

    public VpnMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
