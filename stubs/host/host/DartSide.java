/*
 * Stand-in for the Dart screen and the system around the app, under Robolectric: it builds
 * MainActivity, takes its messenger (the engine stand-in), listens on the vpn_state stream and
 * sends calls encoded by BinaryCallCodec, as the Dart side would. It plays the system's part:
 * it installs the engine stand-in in the nativeLibraryDir, runs each service the app starts (one
 * controller per service), answers the consent and notification prompts, plays the package
 * installer and idles the main looper. Run by name, it reads the file named by the property
 * dartside.file and prints every reply and event. A line is "<channel> <method> [<JSON>]"
 * (channel: vpn, device, apps, ip, update) or a host action:
 *   consent yes|no, notifications yes|no, wait <seconds>, addressserver <port>,
 *   app <package> <label> (another app installed), television,
 *   apk <path> <package> <versionCode> <signature> (a downloaded file, and what the package
 *   parser reads of it), signature <text> (the installed app's signature), installs yes|no (unknown sources allowed).
 * In a line, $cache stands for the app's cache directory.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.example.dgt_vpn.MainActivity;
import com.example.dgt_vpn.vpn.KirovVpnService;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.PublicAddressServer;
import unnamed.BinaryCallCodec;
import unnamed.CallRequest;
import unnamed.RemoteCallException;

@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /** What call returns for a not-implemented (null) reply. */
    public static final String NOT_IMPLEMENTED = "not implemented";

    public MainActivity activity;
    public FlutterEngine engine;
    public final List<Object> events = new ArrayList<>();
    public ServiceController<KirovVpnService> service;
    public Thread replyThread;
    private boolean print;
    private int startId;

    /** Starts the app as the launcher would and listens on vpn_state. */
    public static DartSide start() throws Exception {
        DartSide dart = new DartSide();
        dart.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart.engine = (FlutterEngine) dart.activity.messenger;
        dart.engine.setDartHandler("com.example.dgt_vpn/vpn_state", (message, reply) -> {
            Object event = decode(message);
            dart.events.add(event);
            if (dart.print) {
                System.out.println("event " + JSONObject.wrap(event));
            }
        });
        installEngine(dart.activity);
        dart.call("vpn_state", "listen", null);
        return dart;
    }

    /** The package installer's part: the engine stand-in as both engine libraries. */
    public static File installEngine(Context context) throws Exception {
        File dir = Files.createTempDirectory("native").toFile();
        String script = "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                + System.getProperty("java.class.path") + "' standin.Engine \"$@\"\n";
        for (String name : new String[]{"libhysteria.so", "libxray.so"}) {
            File library = new File(dir, name);
            Files.writeString(library.toPath(), script);
            library.setExecutable(true);
        }
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
        return dir;
    }

    /** Sends a call and waits for its reply: the value, a RemoteCallException or NOT_IMPLEMENTED. */
    public Object call(String channel, String method, Object arguments) throws Exception {
        ByteBuffer reply = send(channel, BinaryCallCodec.INSTANCE.encodeMethodCall(new CallRequest(method, arguments)));
        return reply == null ? NOT_IMPLEMENTED : decode(reply);
    }

    /** Sends a message on a channel and returns the raw reply, which replyThread received. */
    public ByteBuffer send(String channel, ByteBuffer message) throws Exception {
        ByteBuffer[] reply = new ByteBuffer[1];
        boolean[] done = new boolean[1];
        engine.sendFromDart("com.example.dgt_vpn/" + channel, message, answer -> {
            reply[0] = answer;
            replyThread = Thread.currentThread();
            done[0] = true;
        });
        for (long end = System.currentTimeMillis() + 15000; !done[0] && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(done[0] ? 0 : 20);
        }
        idle();
        return reply[0];
    }

    /** Idles until the app has sent the state event, for up to 30 seconds. */
    public Map<?, ?> awaitState(String state) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            for (Object event : events) {
                if (event instanceof Map<?, ?> map && state.equals(map.get("state"))) {
                    return map;
                }
            }
        }
        throw new AssertionError("no " + state + " event in " + events);
    }

    public static Object decode(ByteBuffer envelope) {
        try {
            return BinaryCallCodec.INSTANCE.decodeEnvelope(envelope);
        } catch (RuntimeException error) {
            return error;
        }
    }

    /** Runs what the main looper holds and every service the app started since. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(KirovVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's threads run for the given time, idling the main looper meanwhile. */
    public void waitFor(double seconds) throws Exception {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Answers the VPN consent screen. */
    public void consent(boolean granted) {
        activity.onActivityResult(7301, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    /** Answers the notification permission prompt. */
    public void notifications(boolean granted) {
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permission);
        }
        activity.onRequestPermissionsResult(7302, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** Installs another app with a launcher activity. */
    public void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        PackageManager packageManager = activity.getPackageManager();
        shadowOf(packageManager).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(packageManager).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    public static SigningInfo signedBy(String signature) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(signature.getBytes(StandardCharsets.UTF_8))});
        return signingInfo;
    }

    /** The package parser's part: what it reads of an APK file. */
    public void apk(String path, String packageName, long versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signature);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    public void signature(String signature) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(signature);
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("dartside.file");
        if (file == null) {
            throw new IllegalArgumentException("Name the file of lines with -Ddartside.file=<path>");
        }
        DartSide dart = start();
        dart.print = true;
        for (String fileLine : Files.readAllLines(new File(file).toPath())) {
            // $cache stands for the app's cache directory, where the Dart side downloads updates.
            String line = fileLine.replace("$cache", dart.activity.getCacheDir().getPath());
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String rest = words.length > 1 ? line.trim().split("\\s+", 2)[1] : "";
            switch (words[0]) {
                case "consent" -> dart.consent(rest.equals("yes"));
                case "notifications" -> dart.notifications(rest.equals("yes"));
                case "wait" -> dart.waitFor(Double.parseDouble(rest));
                case "addressserver" -> PublicAddressServer.start(Integer.parseInt(rest));
                case "app" -> dart.installApp(words[1], words[2]);
                case "television" -> shadowOf((UiModeManager) dart.activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(4);
                case "apk" -> {
                    String[] apk = rest.split("\\s+");
                    File download = new File(apk[0]);
                    download.getParentFile().mkdirs();
                    Files.writeString(download.toPath(), "downloaded " + apk[1] + " " + apk[2]);
                    dart.apk(apk[0], apk[1], Long.parseLong(apk[2]), apk[3]);
                }
                case "signature" -> dart.signature(rest);
                case "installs" -> shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(rest.equals("yes"));
                default -> {
                    Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                    Object reply = dart.call(words[0], words[1], arguments);
                    String text = reply instanceof RemoteCallException error ? "error " + error.code + ": " + error.getMessage()
                            : String.valueOf(reply instanceof Exception ? reply : JSONObject.wrap(reply));
                    // Long base64 icons are cut to their first 24 characters.
                    System.out.println(words[0] + " " + words[1] + " -> " + text.replaceAll("\"([A-Za-z0-9+/=\\\\]{24})[A-Za-z0-9+/=\\\\]{40,}\"", "\"$1...\""));
                }
            }
            for (Intent intent; (intent = shadowOf(dart.activity.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started activity " + intent + " data=" + intent.getData() + " type=" + intent.getType());
            }
        }
        if (dart.service != null) {
            dart.service.get().teardown(false);
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (String key : (Iterable<String>) object::keys) {
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
