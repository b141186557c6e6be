/*
 * What text input goes to: type 0 none, 1 a framework client, 3 a virtual-display platform view,
 * 4 a platform view on the physical display; id is the client or view id.
 */
package unnamed;

public final class InputTarget {
    public final int type;
    public final int id;

    public InputTarget(int type, int id) {
        this.type = type;
        this.id = id;
    }
}
