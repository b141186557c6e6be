/*
 * Takes each window layout the extension reports.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

public interface LayoutInfoConsumer {
    void accept(WindowLayoutInfo info);
}
