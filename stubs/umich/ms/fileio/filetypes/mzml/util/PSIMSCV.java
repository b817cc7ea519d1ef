// Stand-in for the umich.ms list of PSI-MS controlled-vocabulary terms used as mzML processing
// annotations. Only the terms the callers use.
package umich.ms.fileio.filetypes.mzml.util;

public enum PSIMSCV {
    MS_CALIBRATION_SPECTRUM("MS:1000928", "calibration spectrum"),
    MS_DEISOTOPE("MS:1000033", "deisotoping"),
    MS_DECHARGING("MS:1000034", "charge deconvolution");

    public final String accession;
    public final String termName;

    PSIMSCV(String accession, String termName) {
        this.accession = accession;
        this.termName = termName;
    }
}
