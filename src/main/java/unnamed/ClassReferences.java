/*
 * The class reference that ConsumerBridge checks reported values against.
 */
package unnamed;

public abstract class ClassReferences {
    public static Class kotlinClass(Class javaClass) {
        return javaClass;
    }
}
