/*
 * The context a slot is cleaned in.
 */
package unnamed;

public interface ExecContext {
}
