/*
 * Stand-in for the Flutter engine's text input plugin (part of the engine, which can't run here):
 * its view, input method and autofill managers, the input target and configuration, the autofill
 * configurations, the editable, the restart-pending flag, the last input connection and the
 * editable's last rectangle. notifyViewExited tells autofill the view was exited.
 */
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.EditingState;
import unnamed.InputConfiguration;
import unnamed.InputTarget;

public class TextInputPlugin {
    public View view;
    public InputMethodManager inputMethodManager;
    public AutofillManager autofillManager;
    public InputTarget inputTarget = new InputTarget(0, 0);
    public InputConfiguration configuration;
    public SparseArray<InputConfiguration> autofillConfigurations;
    public Editable editable = new Editable();
    public boolean restartInputPending;
    public InputConnection lastInputConnection;
    public Rect lastClientRect;

    public TextInputPlugin(View view) {
        this.view = view;
        inputMethodManager = view.getContext().getSystemService(InputMethodManager.class);
        autofillManager = view.getContext().getSystemService(AutofillManager.class);
    }

    public void notifyViewExited() {
        if (autofillManager != null && configuration != null && configuration.autofill != null) {
            autofillManager.notifyViewExited(view, configuration.autofill.uniqueId.hashCode());
        }
    }

    /** The text being edited, and the plugins that listen to it. */
    public static class Editable {
        public EditingState state;
        public final Set<TextInputPlugin> listeners = new LinkedHashSet<>();

        public void removeListener(TextInputPlugin listener) {
            listeners.remove(listener);
        }
    }
}
