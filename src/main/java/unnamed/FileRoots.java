/*
 * A file provider's authority and its roots, each a name and a canonical directory.
 */
package unnamed;

import java.util.Map;

public final class FileRoots {
    public final String authority;
    public final Map roots;

    public FileRoots(String authority, Map roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
