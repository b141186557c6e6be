/*
 * Receives the service's state broadcasts and passes them to the activity's resultCallback as a
 * map holding "state" and, when present, "message".
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.dgt_vpn.MainActivity;

import java.util.HashMap;

public final class StateReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public StateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String state = intent.getStringExtra("state");
        // A broadcast without a state extra is ignored entirely.
        if (state == null) return;

        HashMap map = new HashMap(MapFactory.mapCapacity(1));
        map.put("state", state);

        String error = intent.getStringExtra("message");
        // The message is added only when the sender included one, so consumers must accept a map
        // holding just "state".
        if (error != null) {
            map.put("message", error);
        }

        ChannelListener callback = activity.resultCallback;
        // With no callback set, the event is dropped, not queued.
        if (callback != null) {
            callback.onEvent(map);
        }
    }
}
