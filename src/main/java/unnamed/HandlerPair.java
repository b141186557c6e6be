/*
 * Immutable holder bundling one PrimaryHandler with one SecondaryHandler.
 */
package unnamed;

public final class HandlerPair {
    public final PrimaryHandler first;
    public final SecondaryHandler second;

    public HandlerPair(PrimaryHandler first, SecondaryHandler second) {
        this.first = first;
        this.second = second;
    }
}
