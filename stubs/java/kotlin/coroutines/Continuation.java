/*
 * Stand-in for kotlin.coroutines.Continuation: something resumed once with a result (a value, or
 * a kotlin.Result.Failure). kotlin-stdlib is served, but its Result can't be called from Java under
 * the names this code uses, and one package can't come from two places.
 */
package kotlin.coroutines;

public interface Continuation {
    void resumeWith(Object result);
}
