/*
 * Base of the sequence helpers.
 */
package unnamed;

public abstract class SequenceOps {
}
