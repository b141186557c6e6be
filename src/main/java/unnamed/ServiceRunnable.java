/*
 * Mode 1 waits for the engine process to exit and, unless the service is stopping, reports the
 * exit as an error that takes the whole VPN down.
 */
package unnamed;

import com.example.dgt_vpn.vpn.KirovVpnService;

public final class ServiceRunnable implements Runnable {
    public final int mode;
    public final KirovVpnService service;
    public final Process process;

    public ServiceRunnable(int mode, KirovVpnService service, Process process) {
        this.mode = mode;
        this.service = service;
        this.process = process;
    }

    @Override
    public void run() {
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            return;
        }
        if (!service.stopping.get()) {
            service.reportError("Движок " + service.engine + " завершился с кодом " + code);
        }
    }
}
