// Stand-in for the umich.ms software record written into an mzML softwareList. Written from its callers.
package umich.ms.datatypes.lcmsrun;

public final class MsSoftware {
    public final String name;
    public final String version;

    public MsSoftware(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
