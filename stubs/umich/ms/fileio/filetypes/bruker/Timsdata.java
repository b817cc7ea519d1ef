// Stand-in for the umich.ms binding to Bruker's native timsTOF library. This build does not load
// the vendor library.
package umich.ms.fileio.filetypes.bruker;

public final class Timsdata {
    private Timsdata() {
    }

    /** Name of the loaded vendor library: always null, as none is ever loaded. Loads nothing. */
    public static String getLoadedLibName() {
        return null;
    }
}
