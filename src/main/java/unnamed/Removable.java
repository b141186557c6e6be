/*
 * Something that can report whether it was removed.
 */
package unnamed;

public interface Removable {
    boolean isRemoved();
}
