/*
 * Declares an attach step with context, holder and listener, and its matching dispose.
 */
package unnamed;

import android.content.Context;

public interface PluginHandler {
    void attach(Context context, WindowContextHolder binding, LayoutListener callback);

    void dispose(LayoutListener callback);
}
