/*
 * The window insets type of the input method, read when insets are first used.
 */
package unnamed;

public abstract class InsetsInit {
    public static final int value = 8;
}
