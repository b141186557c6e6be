/*
 * Marks a part of a plugin.
 */
package unnamed;

public interface PluginComponent {
}
