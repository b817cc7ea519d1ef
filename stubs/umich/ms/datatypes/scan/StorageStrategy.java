// Stand-in for the umich.ms spectrum storage strategy. Written from its callers; this stand-in
// always keeps spectra in memory, which is what STRONG asks for.
package umich.ms.datatypes.scan;

public enum StorageStrategy {
    /** Spectra are held by strong references for as long as the scan lives. */
    STRONG
}
