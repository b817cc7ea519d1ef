// Stand-in for the umich.ms library version info, which mzBIN writers record in the file header.
package umich.ms.msfiletoolbox;

public final class MsftbxInfo {
    private MsftbxInfo() {
    }

    /** Version of this stand-in library. */
    public static String getVersion() {
        return "stand-in-1";
    }
}
