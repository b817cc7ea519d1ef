/*
 * Supplies a directory path on demand through its single method.
 */
package unnamed;

import java.nio.file.Path;

@FunctionalInterface
interface DirectoryProvider {
    Path getDir();
}
