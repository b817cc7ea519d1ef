// Stand-in for the umich.ms activation-method controlled-vocabulary term (a PSI-MS cvParam such as
// MS:1000422 "beam-type collision-induced dissociation"). Written from its callers.
package umich.ms.fileio.filetypes.mzml.util;

public final class ActivationCVTerm {
    public final String accession;
    public final String name;
    public final String value;

    public ActivationCVTerm(String accession, String name, String value) {
        this.accession = accession;
        this.name = name;
        this.value = value;
    }
}
