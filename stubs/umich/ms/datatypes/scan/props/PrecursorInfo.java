// Stand-in for the umich.ms precursor description of an MSn scan (isolation target, selected ion,
// charge, intensity, isolation window, parent scan, activation). Written from its callers.
package umich.ms.datatypes.scan.props;

import java.util.ArrayList;
import java.util.List;

public final class PrecursorInfo {
    /** One isolation window: an m/z range and an ion-mobility range. */
    public static final class IsolationRange2D {
        public final double mzLo;
        public final double mzHi;
        public final float imLo;
        public final float imHi;

        public IsolationRange2D(double mzLo, double mzHi, float imLo, float imHi) {
            this.mzLo = mzLo;
            this.mzHi = mzHi;
            this.imLo = imLo;
            this.imHi = imHi;
        }
    }

    private Integer parentScanNum;
    private String parentScanRefRaw;
    private Double mzRangeStart;
    private Double mzRangeEnd;
    private Double mzTarget;
    private Double mzTargetMono;
    private Integer charge;
    private Double intensity;
    private int precursorMsLevel;
    private List<IsolationRange2D> isolationRanges = new ArrayList<>();
    private ActivationInfo activationInfo;

    /** Scan number of the parent scan, or null when unknown. */
    public Integer getParentScanNum() {
        return parentScanNum;
    }

    public void setParentScanNum(Integer parentScanNum) {
        this.parentScanNum = parentScanNum;
    }

    /** The parent's native id as written in the file (mzML spectrumRef), or null. */
    public String getParentScanRefRaw() {
        return parentScanRefRaw;
    }

    public void setParentScanRefRaw(String parentScanRefRaw) {
        this.parentScanRefRaw = parentScanRefRaw;
    }

    /** Lower bound of the isolation window (m/z), or null. */
    public Double getMzRangeStart() {
        return mzRangeStart;
    }

    public void setMzRangeStart(Double mzRangeStart) {
        this.mzRangeStart = mzRangeStart;
    }

    /** Upper bound of the isolation window (m/z), or null. */
    public Double getMzRangeEnd() {
        return mzRangeEnd;
    }

    public void setMzRangeEnd(Double mzRangeEnd) {
        this.mzRangeEnd = mzRangeEnd;
    }

    /** Isolation window target m/z, or null. */
    public Double getMzTarget() {
        return mzTarget;
    }

    public void setMzTarget(Double mzTarget) {
        this.mzTarget = mzTarget;
    }

    /** Selected ion m/z, or null. */
    public Double getMzTargetMono() {
        return mzTargetMono;
    }

    public void setMzTargetMono(Double mzTargetMono) {
        this.mzTargetMono = mzTargetMono;
    }

    public Integer getCharge() {
        return charge;
    }

    public void setCharge(Integer charge) {
        this.charge = charge;
    }

    /** Precursor intensity, or null. */
    public Double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    public void setPrecursorMsLevel(int precursorMsLevel) {
        this.precursorMsLevel = precursorMsLevel;
    }

    /** Isolation windows with ion-mobility bounds; empty, never null, when none were given. */
    public List<IsolationRange2D> getIsolationRanges() {
        return isolationRanges;
    }

    public void setIsolationRanges(List<IsolationRange2D> isolationRanges) {
        this.isolationRanges = isolationRanges == null ? new ArrayList<>() : isolationRanges;
    }

    public ActivationInfo getActivationInfo() {
        return activationInfo;
    }

    public void setActivationInfo(ActivationInfo activationInfo) {
        this.activationInfo = activationInfo;
    }
}
