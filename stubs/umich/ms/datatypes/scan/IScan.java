// Stand-in for the umich.ms scan interface: one spectrum of a run with its scan metadata.
// Written from its callers.
package umich.ms.datatypes.scan;

import java.util.List;

import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;

public interface IScan {
    /** Scan number. */
    int getNum();

    /** Native spectrum id, e.g. "controllerType=0 controllerNumber=1 scan=12". */
    String getId();

    Integer getMsLevel();

    /** TRUE for centroid, FALSE for profile, null when the file does not say. */
    Boolean isCentroided();

    /** Retention time in minutes, or null. */
    Double getRt();

    /** Ion mobility, or null when none is reported. */
    Double getIm();

    /** The (first) precursor, or null. */
    PrecursorInfo getPrecursor();

    /** The peaks, or null when the scan has none loaded. */
    ISpectrum fetchSpectrum();

    /** FAIMS compensation voltages; empty, never null, when there are none. */
    List<Double> getCompensationVoltages();

    /** Instrument filter string, or null. */
    String getFilterString();
}
