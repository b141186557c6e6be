/*
 * Receives the events of a stream, one at a time.
 */
package unnamed;

public interface ChannelListener {
    void onEvent(Object event);
}
