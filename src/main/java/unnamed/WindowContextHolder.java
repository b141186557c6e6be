/*
 * What a caller hands to attach beside its context and listener; the registry keeps nothing of it.
 */
package unnamed;

public interface WindowContextHolder {
}
