/*
 * Appends one element to a joined text: through the transform when given, else as text. Resumes
 * an intercepted continuation with a result.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class Util {
    public static void appendElement(StringBuilder builder, Object element, SingleArgFunction transform) {
        if (transform != null) {
            builder.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            builder.append((CharSequence) element);
        } else if (element instanceof Character) {
            builder.append(((Character) element).charValue());
        } else {
            builder.append(String.valueOf(element));
        }
    }

    public static void resumeCancellable(Object result, Continuation continuation) {
        continuation.resumeWith(result);
    }
}
