/*
 * Keeps one shared instance that loads the native fdcontrol library when the class initializes,
 * and passes start and stop straight through to its native methods.
 */
package com.example.dgt_vpn.vpn;

/** JNI bridge to the native fdcontrol library. */
public final class FdControl {
    public static final FdControl instance = new FdControl();

    /** Callback handed to the native side on start. */
    public interface Callback {
    }

    private native void startNative(String configPath, Callback cb);
    private native void stopNative();

    static {
        System.loadLibrary("fdcontrol");
    }

    /**
     * The config path and callback go to the native side unchanged, and nothing here checks them
     * first.
     */
    public void start(String configPath, Callback cb) {
        startNative(configPath, cb);
    }

    public void stop() {
        stopNative();
    }
}
