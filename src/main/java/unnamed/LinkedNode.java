/*
 * A node of a doubly linked list of segments.
 */
package unnamed;

public class LinkedNode {
    public volatile LinkedNode prev;
    public volatile LinkedNode next;

    public LinkedNode(LinkedNode prev) {
        this.prev = prev;
    }
}
