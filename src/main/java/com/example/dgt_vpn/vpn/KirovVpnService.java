/*
 * Runs the VPN as a foreground service. onStartCommand takes the config path, engine and package
 * lists from the intent, or else from saved preferences. It saves them, shows a notification and,
 * only if not already active, starts a LaunchTask thread to connect. teardown stops tun2socks, the
 * native fdcontrol engine and the engine process, joins the worker threads, closes the TUN
 * descriptor and stops the service. The active and stopping flags are shared with the connecting
 * work: waitForProxyReady polls only while active is true and stopping false, so a teardown ends
 * that wait.
 */
package com.example.dgt_vpn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.example.dgt_vpn.MainActivity;

import hev.htproxy.TProxyService;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.EmptySets;
import unnamed.LaunchTask;
import unnamed.SafeOps;
import unnamed.StringUtils;

/**
 * Жизненный цикл VPN:
 * локальный upstream-прокси (hysteria/xray) → tun2socks → TUN.
 * Состояние рассылается в UI через Broadcast.
 *
 * Сбой подключения валит весь VPN целиком (tun2socks + прокси + сервис)
 * и сообщает ошибку в UI.
 */
public final class KirovVpnService extends VpnService implements FdControl.Callback {

    /**
     * The channel id is created in onCreate and used again by buildNotification.
     */
    private static final String CHANNEL_ID = "kirovvpn_vpn";
    /**
     * The same id is used for every notification, so the error notification replaces the
     * connecting one instead of adding a second.
     */
    public static final int NOTIFICATION_ID = 7401;

    /**
     * teardown reads these four fields, stops what they hold and sets them to null. This class
     * assigns them no other value.
     */
    public ParcelFileDescriptor tunFd;
    public Process engineProcess;
    public Thread engineThread;
    public Thread proxyThread;

    /**
     * Set true by compareAndSet in onStartCommand, so only one connection is launched at a time.
     * teardown clears it only once it has finished, so a new start cannot overlap it.
     */
    public final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * teardown sets this to true, and it is reset to false just before a new connection starts.
     */
    public final AtomicBoolean stopping = new AtomicBoolean(false);

    /** Выбранный движок: "hysteria" (по умолч.) или "xray". */
    public String engine = "hysteria";

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel whose id already exists updates that channel rather than adding a
        // duplicate, so running this on every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "KirovVPN",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, so every read from
        // the intent is guarded.
        String action = intent != null ? intent.getAction() : null;

        // A STOP action tears down with a disconnected broadcast and returns before any settings
        // are read or saved.
        if (SafeOps.areEqual(action, "STOP")) {
            teardown(true);
            return START_NOT_STICKY;
        }

        SharedPreferences prefs = getSharedPreferences("kirovvpn_vpn", MODE_PRIVATE);

        // Each setting prefers the intent extra and falls back to the value saved by the previous
        // start. A restart without extras therefore reconnects with the same setup.
        String configPath = intent != null ? intent.getStringExtra("configPath") : null;
        if (configPath == null) {
            configPath = prefs.getString("configPath", null);
        }
        String newEngine = (intent != null) ? intent.getStringExtra("engine") : null;
        if (newEngine == null) {
            newEngine = prefs.getString("engine", "hysteria");
        }
        // Anything other than exactly "xray" becomes "hysteria". For example, "XRAY" maps to
        // hysteria because equals is case sensitive.
        this.engine = newEngine.equals("xray")
                ? "xray"
                : "hysteria";

        // Declared as raw Iterable because the lists come either from ArrayList extras or from
        // saved string sets converted to lists.
        Iterable directPackages = null;
        Iterable mandatoryPackages = null;
        if (intent != null) {
            directPackages = intent.getStringArrayListExtra("directPackages");
            mandatoryPackages = intent.getStringArrayListExtra("mandatoryPackages");
        }
        if (directPackages == null) {
            // With no extra and nothing saved, the empty-set default turns into an empty list, so
            // neither list stays null.
            Set<String> saved = prefs.getStringSet("directPackages", EmptySets.INSTANCE);
            directPackages = saved != null ? CollectionUtils.toList(saved) : EmptyLists.INSTANCE;
        }
        if (mandatoryPackages == null) {
            Set<String> saved = prefs.getStringSet("mandatoryPackages", EmptySets.INSTANCE);
            mandatoryPackages = saved != null ? CollectionUtils.toList(saved) : EmptyLists.INSTANCE;
        }

        // Checked after loading but before saving, so a missing or blank path is never written to
        // preferences.
        if (configPath == null || StringUtils.isBlank(configPath)) {
            broadcastState("error", "Нет конфигурации для восстановления VPN.");
            stopSelf();
            return START_NOT_STICKY;
        }

        // apply writes asynchronously. teardown later removes only engine and configPath, so the
        // package sets outlive a disconnect.
        prefs.edit()
                .putString("engine", engine)
                .putString("configPath", configPath)
                .putStringSet("directPackages", CollectionUtils.toSet(directPackages))
                .putStringSet("mandatoryPackages", CollectionUtils.toSet(mandatoryPackages))
                .apply();

        // startForeground runs on every non-STOP start, including a repeated start while active,
        // so the notification is in place before the early return below.
        Notification init = buildNotification("Подключение…");
        startForeground(NOTIFICATION_ID, init);

        // Уже активен — повторно не подключаемся.
        if (!active.compareAndSet(false, true)) {
            // A second start command returns here while the first connection attempt, or its
            // teardown, carries on.
            return START_STICKY;
        }

        stopping.set(false);
        broadcastState("connecting", null);

        // Подключение выполняется в отдельном потоке.
        new Thread(new LaunchTask(this, configPath, directPackages, mandatoryPackages, 1),
                "kirovvpn-" + engine + "-connect").start();

        // START_STICKY lets the system recreate the service with a null intent, and the preference
        // fallbacks above serve that case.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only an active connection broadcasts disconnected here; after reportError or a STOP the
        // state already sent stays the last word.
        teardown(active.get());
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The system calls onRevoke when VPN permission is withdrawn, for example when another VPN
        // app takes over.
        broadcastState("disconnected", null);
        teardown(true);
        super.onRevoke();
    }

    /**
     * Sets stopping first so that the readiness loop exits, and clears active last, so a new start
     * can claim it only after the old fields are released. Each stop step is wrapped so that one
     * failure does not skip the rest. The blocking is bounded: up to 2 s for the process plus 1.5 s
     * for each of the two joins.
     */
    public final void teardown(boolean broadcast) {
        stopping.set(true);
        if (broadcast) {
            broadcastState("disconnected", null);
        }

        // Остановка tun2socks.
        try { TProxyService.TProxyStopService(); } catch (Throwable ignored) {}
        // Остановка нативного движка fdcontrol.
        try { FdControl.instance.stop(); } catch (Throwable ignored) {}

        try {
            if (engineProcess != null) engineProcess.destroyForcibly();
            if (engineProcess != null) engineProcess.waitFor(2, TimeUnit.SECONDS);
        } catch (Throwable ignored) {}
        engineProcess = null;

        // teardown may run on one of the worker threads, for example through reportError. Joining
        // the current thread would just wait out the full 1.5 s, so it is skipped.
        Thread current = Thread.currentThread();
        try {
            Thread t = proxyThread;
            if (t != current && t != null) t.join(1500);
        } catch (Throwable ignored) {}
        proxyThread = null;

        try {
            Thread t = engineThread;
            if (t != current && t != null) t.join(1500);
        } catch (Throwable ignored) {}
        engineThread = null;

        try {
            // The TUN descriptor is closed only after the engine and threads have been given time
            // to stop.
            if (tunFd != null) tunFd.close();
        } catch (Throwable ignored) {}
        tunFd = null;

        // After this, a restart with a null intent finds no configPath and reports the
        // no-configuration error instead of reconnecting.
        getSharedPreferences("kirovvpn_vpn", MODE_PRIVATE)
                .edit()
                .remove("engine")
                .remove("configPath")
                .apply();

        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        active.set(false);
    }

    /**
     * Probes local port 1080 for up to 25 s and returns false on timeout or once a teardown
     * begins. A refused connection returns fast, giving about one try per 250 ms, or roughly 100
     * tries. A hanging connect takes 500 + 250 ms per try, or roughly 33 tries.
     */
    public final boolean waitForProxyReady() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 25_000;
        while (System.currentTimeMillis() < deadline && active.get() && !stopping.get()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 1080), 500);
                return true;
            } catch (Throwable ignored) {
                // Пока сокет не принял соединение, движок ещё стартует / падает.
            }
            Thread.sleep(250);
        }
        return false;
    }

    /** Неисправимая ошибка (запуск/конфиг/подключение) — валим VPN целиком и пишем в UI. */
    public final void reportError(String message) {
        Log.e("KirovVpnVpn", message);
        // Passing false avoids a disconnected broadcast, so the UI receives the error state as the
        // last word.
        teardown(false);
        broadcastState("error", message);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // teardown has already removed the notification, so the error text is posted again under
        // the same id.
        manager.notify(NOTIFICATION_ID,
                buildNotification("Ошибка: ".concat(message)));
        // DETACH keeps that error notification showing after the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    public final void broadcastState(String state, String error) {
        // setPackage limits delivery to this app. The "message" extra is added only for a non-null
        // error, and StateReceiver reads it under that key.
        Intent intent = new Intent("com.example.dgt_vpn.vpn.STATE")
                .setPackage(getPackageName())
                .putExtra("state", state);
        if (error != null) {
            intent.putExtra("message", error);
        }
        sendBroadcast(intent);
    }

    public final Notification buildNotification(String content) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE satisfies the mutability flag that newer Android requires.
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same activity intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("KirovVPN")
                .setContentText(content)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(pendingIntent);
        return builder.build();
    }
}
