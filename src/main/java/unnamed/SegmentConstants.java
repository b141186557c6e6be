/*
 * The number of slots in a segment.
 */
package unnamed;

public abstract class SegmentConstants {
    public static final int SLOT_COUNT = 32;
}
