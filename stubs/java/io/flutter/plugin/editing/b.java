/*
 * Stand-in for the Flutter engine's text input plugin (part of the engine, which can't run here),
 * under its shipped name: its view, input method and autofill managers, the input target and
 * configuration, the autofill configurations (g), the editable state (h), the restart-pending flag
 * (i), the last input connection (j) and the editable's last rectangle (m). c() tells autofill the
 * view was exited.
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

public class b {
    public View a;
    public InputMethodManager b;
    public AutofillManager c;
    public InputTarget e = new InputTarget(0, 0);
    public InputConfiguration f;
    public SparseArray<InputConfiguration> g;
    public Editable h = new Editable();
    public boolean i;
    public InputConnection j;
    public Rect m;

    public b(View view) {
        a = view;
        b = view.getContext().getSystemService(InputMethodManager.class);
        c = view.getContext().getSystemService(AutofillManager.class);
    }

    public void c() {
        if (c != null && f != null && f.autofill != null) {
            c.notifyViewExited(a, f.autofill.uniqueId.hashCode());
        }
    }

    /** The text being edited, and the plugins that listen to it. */
    public static class Editable {
        public EditingState state;
        public final Set<b> listeners = new LinkedHashSet<>();

        public void e(b listener) {
            listeners.remove(listener);
        }
    }
}
