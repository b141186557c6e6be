/*
 * The continuation of a suspended function, resumed with its result.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface BaseContinuation extends Continuation {
}
