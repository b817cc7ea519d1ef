// Stand-in for the umich.ms data-subset selector: which scans a load brings in. Written from its callers.
package umich.ms.datatypes;

public enum LCMSDataSubset {
    /** Every scan of the run, of any MS level, with its peaks. */
    WHOLE_RUN,
    /** Only MS2 scans, with their peaks. */
    MS2_WITH_SPECTRA
}
