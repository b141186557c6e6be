/*
 * Marks a handler of channel calls.
 */
package unnamed;

public interface ChannelCallback {
}
