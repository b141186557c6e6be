/*
 * Applies the Dart side's text input calls to the engine's text input plugin. setClient makes the
 * framework client the target with its configuration and autofill, and marks input for restart;
 * setEditingState stores the state and restarts input when pending; setEditableSizeAndTransform
 * stores the editable's screen rectangle, the box of its corners mapped through the transform.
 */
package unnamed;

import android.util.SparseArray;

import io.flutter.plugin.editing.TextInputPlugin;

public final class TextInputHandler {
    public final TextInputPlugin plugin;

    public TextInputHandler(TextInputPlugin plugin) {
        this.plugin = plugin;
    }

    public void setClient(int client, InputConfiguration configuration) {
        plugin.notifyViewExited();
        plugin.configuration = configuration;
        plugin.inputTarget = new InputTarget(1, client);
        plugin.autofillConfigurations = null;
        if (configuration.autofill != null) {
            plugin.autofillConfigurations = new SparseArray<>();
            plugin.autofillConfigurations.put(configuration.autofill.uniqueId.hashCode(), configuration);
        }
        plugin.editable.removeListener(plugin);
        plugin.editable = new TextInputPlugin.Editable();
        plugin.editable.listeners.add(plugin);
        plugin.restartInputPending = true;
        plugin.lastClientRect = null;
    }

    public void setEditingState(EditingState state) {
        plugin.editable.state = state;
        if (plugin.restartInputPending) {
            plugin.inputMethodManager.restartInput(plugin.view);
            plugin.restartInputPending = false;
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
        float density = plugin.view.getContext().getResources().getDisplayMetrics().density;
        plugin.lastClientRect = new android.graphics.Rect((int) (bounds[0] * density), (int) (bounds[2] * density),
                (int) Math.ceil(bounds[1] * density), (int) Math.ceil(bounds[3] * density));
    }
}
