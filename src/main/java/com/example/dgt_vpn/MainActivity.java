/*
 * Serves as the native side of a Flutter VPN client: it registers method channels whose calls go
 * to VpnMethodHandler by kind index, and it forwards VPN service state to a Dart listener through
 * resultCallback. Starting the VPN relies on the configPath, engine and package-list fields. The
 * permission callbacks read configPath and call startVpn, which packs these fields into an Intent
 * for KirovVpnService. Static helpers render app icons as Base64 PNG and fetch the public address
 * through a SOCKS5 proxy. Other methods list or describe installed apps, and installApk checks a
 * downloaded update's signers, package name and version before passing it to the system installer
 * through a content URI.
 */
package com.example.dgt_vpn;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.example.dgt_vpn.vpn.KirovVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ArrayUtils;
import unnamed.BaseActivity;
import unnamed.BinaryCallCodec;
import unnamed.Charsets;
import unnamed.ChannelListener;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.EmptySets;
import unnamed.FileRoots;
import unnamed.KeyValuePair;
import unnamed.Lists;
import unnamed.MapFactory;
import unnamed.Messenger;
import unnamed.MethodChannelSender;
import unnamed.MethodResult;
import unnamed.Preconditions;
import unnamed.ResolveInfoComparator;
import unnamed.SafeOps;
import unnamed.StateReceiver;
import unnamed.StringUtils;
import unnamed.VpnMethodHandler;

public final class MainActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult match on; any other code
     * returns early there.
     */
    public static final int REQUEST_VPN_PERMISSION = 7301;
    public static final int REQUEST_NOTIFICATION_PERMISSION = 7302;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
     * exists.
     */
    public final StateReceiver receiver = new StateReceiver(this);
    /**
     * Null whenever no Dart listener is attached; listen sets it, while cancel and onDestroy clear
     * it. Readers copy it to a local before the null check.
     */
    public ChannelListener resultCallback;
    /**
     * Config awaiting permission; both permission callbacks start the VPN only when it is
     * non-null, and the notification path also requires it to be non-blank.
     */
    public String configPath;
    public String engine = "hysteria";
    /**
     * Start empty; startVpn copies them into the service intent as string array lists.
     */
    public List directPackages = EmptyLists.INSTANCE;
    public List mandatoryPackages = EmptyLists.INSTANCE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("KirovVpnDevice", ArrayUtils.joinToString(Build.SUPPORTED_ABIS) + " model=" + Build.MODEL);
        IntentFilter filter = new IntentFilter("com.example.dgt_vpn.vpn.STATE");
        // The flag overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Registers the method channels, one VpnMethodHandler kind each, and the state stream: the
     * Dart side's listen sets resultCallback to a sink that sends each event as a success
     * envelope, and cancel clears it.
     */
    @Override
    public final void configureFlutterEngine(Messenger messenger) {
        // The array index becomes the handler kind (vpn=0, device=1, apps=2, ip=3, update=4), so
        // reordering names changes which handler each channel gets.
        String[] names = {"vpn", "device", "apps", "ip", "update"};
        for (int kind = 0; kind < names.length; kind++) {
            new MethodChannelSender(messenger, "com.example.dgt_vpn/" + names[kind], BinaryCallCodec.INSTANCE)
                    .setMethodCallHandler(new VpnMethodHandler(this, kind));
        }
        String stateChannel = "com.example.dgt_vpn/vpn_state";
        new MethodChannelSender(messenger, stateChannel, BinaryCallCodec.INSTANCE).setMethodCallHandler((call, result) -> {
            if ("listen".equals(call.method)) {
                // Events are not replies; the sink sends each one unsolicited as an encoded
                // success envelope on the state channel name, with no reply callback.
                resultCallback = event -> messenger.send(stateChannel, BinaryCallCodec.INSTANCE.encodeSuccessEnvelope(event), null);
            } else if ("cancel".equals(call.method)) {
                resultCallback = null;
            } else {
                // Returning here skips success(null), so each call is answered exactly once.
                result.notImplemented();
                return;
            }
            result.success(null);
        });
    }

    @Override
    public final void onDestroy() {
        unregisterReceiver(receiver);
        // Dropping the Dart sink means receiver events arriving during teardown are not sent.
        resultCallback = null;
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VPN_PERMISSION) {
            return;
        }
        String pendingPath = configPath;
        // Consent plus a pending path starts the service; a denial, or consent with no path, falls
        // through to the error event, which is sent only if a listener is attached.
        if (resultCode == RESULT_OK && pendingPath != null) {
            startVpn(pendingPath);
            return;
        }
        ChannelListener callback = resultCallback;
        if (callback != null) {
            KeyValuePair[] pairs = {
                    new KeyValuePair("state", "error"),
                    new KeyValuePair("message", "Разрешение Android VPN не выдано.")};
            // Builds {state: error, message: ...}, sized for the two pairs copied in by the loop.
            HashMap map = new HashMap<>(MapFactory.mapCapacity(2));
            for (int index = 0; index < 2; index++) {
                KeyValuePair pair = pairs[index];
                map.put(pair.key, pair.value);
            }
            callback.onEvent(map);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_NOTIFICATION_PERMISSION) {
            return;
        }
        String pendingPath = configPath;
        // Nothing pending means nothing to resume. The grant results are not inspected, so the VPN
        // flow continues whether notifications were allowed or denied.
        if (pendingPath == null || StringUtils.isBlank(pendingPath)) {
            return;
        }
        // prepare returns null when VPN consent was already given, so the service starts at once.
        // Otherwise the system consent screen opens and its answer arrives in onActivityResult.
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            startVpn(pendingPath);
        } else {
            startActivityForResult(prepare, REQUEST_VPN_PERMISSION);
        }
    }

    public final void startVpn(String path) {
        // putStringArrayListExtra needs an ArrayList, hence the copies of the List fields.
        Intent intent = new Intent(this, KirovVpnService.class)
                .putExtra("configPath", path)
                .putExtra("engine", engine)
                .putStringArrayListExtra("directPackages", new ArrayList<>(directPackages))
                .putStringArrayListExtra("mandatoryPackages", new ArrayList<>(mandatoryPackages));
        startService(intent);
    }

    /**
     * Draws any drawable into a fixed 48x48 ARGB bitmap and returns it as single-line Base64 PNG
     * (NO_WRAP). Returns null for a null drawable or any failure during drawing or encoding.
     */
    public static String drawableToBase64(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, 48, 48);
            drawable.draw(canvas);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            // The bytes are already in output, so the bitmap memory is freed before encoding.
            bitmap.recycle();
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Asks api.ipify.org for the public address through the SOCKS5 proxy on port 1080.
    public static String fetchPublicIp() throws IOException {
        Socket socket = new Socket();
        String result;
        try {
            // 6-second limits for both the connect and every later read, so an unresponsive proxy
            // ends in an exception rather than a hang.
            socket.connect(new InetSocketAddress("", 1080), 6000);
            socket.setSoTimeout(6000);
            OutputStream output = socket.getOutputStream();
            var input = socket.getInputStream();
            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication). The
            // proxy must answer 05 00.
            output.write(new byte[]{5, 1, 0});
            output.flush();
            byte[] response = readFully(input, 2);
            if (response[0] != 0x05 || response[1] != 0x00) {
                throw new IllegalStateException("SOCKS greeting rejected");
            }
            Charset charset = Charsets.UTF_8;
            byte[] host = "api.ipify.org".getBytes(charset);

            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain). Then
            // come a length byte, the host, and port 80 as two big-endian bytes. "api.ipify.org"
            // is 13 bytes, so the length byte is 13.
            connect.write(new byte[]{5, 1, 0, 3});
            connect.write(host.length);
            connect.write(host);
            connect.write(new byte[]{0, 80});
            output.write(connect.toByteArray());
            output.flush();
            // Reply header: version, status, reserved, bound address type; the status must be 0
            // for success.
            response = readFully(input, 4);
            if (response[0] != 0x05 || response[1] != 0x00) {
                throw new IllegalStateException("SOCKS connect rejected");
            }
            // Skip the bound address, whose length depends on its type.
            switch (response[3]) {
                // IPv4 is 4 address bytes plus 2 port bytes. A domain is a length byte and then
                // that many bytes plus 2. IPv6 is 16 plus 2, giving 18.
                case 1 -> readFully(input, 6);
                case 3 -> readFully(input, (readFully(input, 1)[0] & 0xff) + 2);
                case 4 -> readFully(input, 18);
                default -> throw new IllegalStateException("SOCKS unknown address type");
            }

            // Connection: close makes the server end the stream, which is what lets the read loop
            // below stop at EOF.
            byte[] requestBytes = "GET / HTTP/1.1\r\nHost: api.ipify.org\r\nConnection: close\r\n\r\n".getBytes(charset);
            output.write(requestBytes);
            output.flush();

            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                responseBody.write(buffer, 0, read);
            }
            String body = responseBody.toString(Charsets.UTF_8.name());
            // Keeps everything after the first blank line, trimmed. Without a blank line the
            // default "" yields an empty result.
            result = StringUtils.trim(StringUtils.substringAfter(body, "\r\n\r\n", "")).toString();
        } catch (Throwable throwable) {
            // On any failure the socket is closed with the throwable passed along, and the
            // original throwable propagates. The success path closes it below.
            try {
                throw throwable;
            } finally {
                SafeOps.closeFinally(socket, throwable);
            }
        }
        socket.close();
        return result;
    }

    /**
     * Loops because read may return fewer bytes than asked. A stream that ends early goes to
     * Preconditions.fail with "SOCKS EOF".
     */
    public static byte[] readFully(InputStream input, int size) throws IOException {
        byte[] buffer = new byte[size];
        int offset = 0;
        while (offset < size) {
            int read = input.read(buffer, offset, size - offset);
            if (read < 0) {
                Preconditions.fail("SOCKS EOF");
                return null;
            }
            offset += read;
        }
        return buffer;
    }

    /**
     * Returns one map per distinct name in input order. An installed package gets its label and
     * icon, NameNotFoundException gives installed=false, and any other failure adds its message
     * (or toString) as error.
     */
    public final ArrayList getPackageInfos(ArrayList packageNames) {
        ArrayList rows = new ArrayList();
        // The LinkedHashSet drops exact duplicates while keeping first-seen order; trimming
        // happens afterwards, and blank names produce no row.
        for (Object item : CollectionUtils.toList(new LinkedHashSet(packageNames))) {
            String packageName = StringUtils.trim((String) item).toString();
            if (packageName.length() == 0) {
                continue;
            }
            try {
                PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
                PackageItemInfo applicationInfo = info.applicationInfo;
                KeyValuePair[] pairArr = new KeyValuePair[4];
                pairArr[0] = new KeyValuePair("packageName", packageName);
                pairArr[1] = new KeyValuePair("installed", Boolean.TRUE);
                CharSequence loadedLabel = applicationInfo != null ? applicationInfo.loadLabel(getPackageManager()) : null;
                String label = loadedLabel != null ? loadedLabel.toString() : null;
                // Falls back to the package name when there is no applicationInfo or label.
                if (label == null) {
                    label = packageName;
                }
                pairArr[2] = new KeyValuePair("label", label);
                pairArr[3] = new KeyValuePair("iconBase64", drawableToBase64(applicationInfo != null ? applicationInfo.loadIcon(getPackageManager()) : null));
                rows.add(MapFactory.mapOf(pairArr));
            } catch (PackageManager.NameNotFoundException ignored) {
                rows.add(MapFactory.mapOf(
                        new KeyValuePair("packageName", packageName),
                        new KeyValuePair("installed", Boolean.FALSE)));
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                if (message == null) {
                    message = throwable.toString();
                }
                rows.add(MapFactory.mapOf(
                        new KeyValuePair("packageName", packageName),
                        new KeyValuePair("installed", Boolean.FALSE),
                        new KeyValuePair("error", message)));
            }
        }
        return rows;
    }

    /**
     * Queries both the launcher and the leanback launcher categories so TV-only apps appear too.
     * Rows are keyed by package, so an app with several entry activities yields one row.
     */
    public final List listLaunchableApps() {
        List roots = Lists.listOf(new Intent[]{
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)});
        LinkedHashMap apps = new LinkedHashMap();
        for (Object rootObject : roots) {
            var root = (Intent) rootObject;
            for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(root, 0)) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo == null) {
                    continue;
                }
                String packageName = activityInfo.packageName;
                // Skips this app's own package.
                if (packageName == null || packageName.equals(getPackageName())) {
                    continue;
                }
                // putIfAbsent keeps the first match, so the launcher activity wins over a leanback
                // one for the same package.
                apps.putIfAbsent(packageName, resolveInfo);
            }
        }
        Collection values = apps.values();
        ArrayList rows = new ArrayList(values.size());
        for (ResolveInfo resolveInfo : (Collection<ResolveInfo>) values) {
            String packageName = resolveInfo.activityInfo.packageName;
            // A blank label is replaced by the package name below.
            String label = StringUtils.trim(resolveInfo.loadLabel(getPackageManager()).toString()).toString();
            rows.add(MapFactory.mapOf(
                    new KeyValuePair("packageName", packageName),
                    new KeyValuePair("label", label.length() == 0 ? packageName : label),
                    new KeyValuePair("iconBase64", drawableToBase64(resolveInfo.loadIcon(getPackageManager())))));
        }
        ResolveInfoComparator comparator = new ResolveInfoComparator();
        // Zero or one row needs no sorting; otherwise the rows are ordered with
        // ResolveInfoComparator.
        if (rows.size() <= 1) {
            return CollectionUtils.toList(rows);
        }
        Object[] sorted = rows.toArray(new Object[0]);
        if (sorted.length > 1) {
            Arrays.sort(sorted, comparator);
        }
        return Arrays.asList(sorted);
    }

    /**
     * Returns lowercase hex SHA-256 digests of the signing certificates, 64 characters each. With
     * multiple signers it hashes the current signers, otherwise the whole certificate history. The
     * result is a set, so comparisons ignore order; it is empty when signingInfo is null.
     */
    public static Set signingCertHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        SigningInfo signingInfo = info.signingInfo;
        if (signingInfo == null) {
            return EmptySets.INSTANCE;
        }
        Signature[] signatures = signingInfo.hasMultipleSigners()
                ? signingInfo.getApkContentsSigners()
                : signingInfo.getSigningCertificateHistory();
        ArrayList hashes = new ArrayList(signatures.length);
        for (Signature signature : signatures) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) {
                // %02x on a byte prints the unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a".
                builder.append(String.format("%02x", value));
            }
            hashes.add(builder.toString());
        }
        return CollectionUtils.toSet(hashes);
    }

    /**
     * The checks run in this order: file present, identical signer sets, same package name, newer
     * versionCode, install permission. The first failure reports an error code and stops.
     */
    public final void installApk(File apk, MethodResult result) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        if (!apk.isFile() || apk.length() <= 0) {
            result.error("apk", "Downloaded APK is missing or empty.", null);
            return;
        }
        PackageManager packageManager = getPackageManager();
        PackageInfo current = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // Installed hashes are computed only when the archive parsed; an unparsable archive leaves
        // both sets empty and ends in the signature error.
        Set installedHashes = downloaded == null ? EmptySets.INSTANCE : signingCertHashes(current);
        Set downloadedHashes = downloaded == null ? EmptySets.INSTANCE : signingCertHashes(downloaded);
        // An empty installed set is rejected even if the downloaded set is also empty.
        if (installedHashes.isEmpty() || !installedHashes.equals(downloadedHashes)) {
            result.error("signature", "APK signature does not match the installed KirovVPN.", null);
            return;
        }
        current = packageManager.getPackageInfo(getPackageName(), 0);
        downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (downloaded == null || !SafeOps.areEqual(downloaded.packageName, getPackageName())) {
            result.error("package", "APK package name does not match KirovVPN.", null);
            return;
        }
        // Must be strictly newer: installed 12 and downloaded 12 is rejected.
        if (downloaded.getLongVersionCode() <= current.getLongVersionCode()) {
            result.error("version", "APK versionCode is not newer than the installed app.", null);
            return;
        }
        // Without the install permission, opens this package's unknown-sources settings page and
        // reports an error. The caller has to retry after the user grants it.
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            result.error("permission", "Разрешите установку неизвестных приложений для KirovVPN.", null);
            return;
        }
        // Roots are the provider's configured paths for the authority "<package>.fileprovider".
        FileRoots provider = FileProvider.getFileRoots(this, getPackageName() + ".fileprovider", 0);

        String canonical;
        try {
            canonical = apk.getCanonicalPath();
        } catch (IOException exception) {
            Preconditions.failWith("Failed to resolve canonical path for ", apk);
            return;
        }
        Map.Entry bestRoot = null;

        // Pick the most specific configured root that contains the file.
        for (Map.Entry root : (Set<Map.Entry>) provider.roots.entrySet()) {
            String rootPath = ((File) root.getValue()).getPath();
            String path = FileProvider.removeTrailingSlash(canonical);
            String rootWithSeparator = FileProvider.removeTrailingSlash(rootPath);
            // Matching on equality or a "/" boundary keeps root /a/files from matching
            // /a/files2/x.apk. Among matches, the longest root path wins.
            if (path.equals(rootWithSeparator) || path.startsWith(rootWithSeparator + "/")) {
                if (bestRoot == null || rootPath.length() > ((File) bestRoot.getValue()).getPath().length()) {
                    bestRoot = root;
                }
            }
        }
        if (bestRoot == null) {
            Preconditions.failWith("Failed to find configured root that contains ", canonical);
            return;
        }
        var rootPath = ((File) bestRoot.getValue()).getPath();
        // Strips the root and one separator, e.g. root /a/cache with file /a/cache/upd/x.apk gives
        // "upd/x.apk".
        String relativePath = rootPath.endsWith("/")
                ? canonical.substring(rootPath.length())
                : canonical.substring(rootPath.length() + 1);
        // The root name and relative path are encoded separately, with "/" kept literal in the
        // latter. A root named "updates" yields the path updates/upd/x.apk.
        String encodedPath = Uri.encode((String) bestRoot.getKey()) + "/" +
                Uri.encode(relativePath, "/");
        Uri contentUri = new Uri.Builder()
                .scheme("content")
                .authority(provider.authority)
                .encodedPath(encodedPath)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(contentUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        // Success means the installer was launched, not that the update was installed.
        result.success(null);
    }
}
