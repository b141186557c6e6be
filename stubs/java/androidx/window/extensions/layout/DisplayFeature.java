/*
 * Stand-in for the window extensions' display feature: a region of the window's display.
 */
package androidx.window.extensions.layout;

import android.graphics.Rect;

public interface DisplayFeature {
    Rect getBounds();
}
