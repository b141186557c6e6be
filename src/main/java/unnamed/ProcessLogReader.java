/*
 * Logs the engine process's merged output line by line until it ends.
 */
package unnamed;

import android.util.Log;

import com.example.dgt_vpn.vpn.KirovVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class ProcessLogReader implements Runnable {
    public final KirovVpnService service;
    public final Process process;

    public ProcessLogReader(KirovVpnService service, Process process) {
        this.service = service;
        this.process = process;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                Log.i("KirovVpnVpn", service.engine + ": " + line);
            }
        } catch (Throwable ignored) {
            // The stream closes when the process is destroyed.
        }
    }
}
