/*
 * Applies the Dart side's text input calls to the engine's text input plugin. setClient makes the
 * framework client the target with its configuration and autofill, and marks input for restart;
 * setEditingState stores the state and restarts input when pending; setEditableSizeAndTransform
 * stores the editable's screen rectangle, the box of its corners mapped through the transform.
 */
package unnamed;

import android.util.SparseArray;

public final class TextInputHandler {
    public final io.flutter.plugin.editing.b plugin;

    public TextInputHandler(io.flutter.plugin.editing.b plugin) {
        this.plugin = plugin;
    }

    public void setClient(int client, InputConfiguration configuration) {
        plugin.c();
        plugin.f = configuration;
        plugin.e = new InputTarget(1, client);
        plugin.g = null;
        if (configuration.autofill != null) {
            plugin.g = new SparseArray<>();
            plugin.g.put(configuration.autofill.uniqueId.hashCode(), configuration);
        }
        plugin.h.e(plugin);
        plugin.h = new io.flutter.plugin.editing.b.Editable();
        plugin.h.listeners.add(plugin);
        plugin.i = true;
        plugin.m = null;
    }

    public void setEditingState(EditingState state) {
        plugin.h.state = state;
        if (plugin.i) {
            plugin.b.restartInput(plugin.a);
            plugin.i = false;
        }
    }

    public void setEditableSizeAndTransform(double width, double height, double[] transform) {
        boolean affine = transform[3] == 0 && transform[7] == 0 && transform[15] == 1;
        double[] bounds = {transform[12] / transform[15], transform[12] / transform[15],
                transform[13] / transform[15], transform[13] / transform[15]};
        CryptoCallback corners = new CryptoCallback(affine, transform, bounds);
        corners.accumulateBounds(width, 0);
        corners.accumulateBounds(width, height);
        corners.accumulateBounds(0, height);
        float density = plugin.a.getContext().getResources().getDisplayMetrics().density;
        plugin.m = new android.graphics.Rect((int) (bounds[0] * density), (int) (bounds[2] * density),
                (int) Math.ceil(bounds[1] * density), (int) Math.ceil(bounds[3] * density));
    }
}
