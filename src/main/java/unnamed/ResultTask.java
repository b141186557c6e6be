/*
 * Runs one of two actions chosen by mode: mode 0 passes a success value to the delegate of a
 * MethodResult, and mode 2 looks up the public address through the local SOCKS5 proxy and answers
 * the channel's result, on the main thread, with the address or an "ip" error.
 */
package unnamed;

import com.example.dgt_vpn.MainActivity;

public final class ResultTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object value;

    public ResultTask(int mode, Object owner, Object value) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (mode == 0) {
            ((MethodResult) ((MethodResult) owner).delegate).success(value);
            return;
        }
        MethodResult result = new MethodResult(value);
        try {
            result.success(MainActivity.fetchPublicIp());
        } catch (Throwable error) {
            String message = error.getMessage();
            result.error("ip", message == null ? error.toString() : message, null);
        }
    }
}
