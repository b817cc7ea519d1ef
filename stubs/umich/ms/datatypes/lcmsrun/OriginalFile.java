// Stand-in for the umich.ms record of a run's original (vendor) file, as listed by mzML
// sourceFile or mzXML parentFile. Written from its callers.
package umich.ms.datatypes.lcmsrun;

public final class OriginalFile {
    /** File name, e.g. "run.raw". Never null (empty when the file does not say). */
    public final String name;
    /** Folder or URI the file was in, e.g. "file:///C:/data". Never null (empty when unknown). */
    public final String location;

    public OriginalFile(String name, String location) {
        this.name = name == null ? "" : name;
        this.location = location == null ? "" : location;
    }
}
