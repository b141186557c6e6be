/*
 * Receives a context's window layout, its folding features as FoldInfo.
 */
package unnamed;

public interface LayoutListener {
    void accept(WindowLayoutInfoWrapper info);
}
