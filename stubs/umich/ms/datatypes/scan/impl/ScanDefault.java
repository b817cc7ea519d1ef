// Stand-in for the umich.ms in-memory scan. Written from its callers: the readers build these, and
// callers build them to hand to the mzML writer, which writes back what the setters stored.
package umich.ms.datatypes.scan.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.util.DoubleRange;

public final class ScanDefault implements IScan {
    private final int num;
    private final String id;
    private final Double rt;
    private final Integer msLevel;
    private final Boolean centroided;
    private ISpectrum spectrum;
    private Double im;
    private List<Double> compensationVoltages = new ArrayList<>(0);
    private String filterString;
    private final List<PrecursorInfo> precursors = new ArrayList<>(1);
    private Polarity polarity;
    private Double basePeakMz;
    private Double basePeakIntensity;
    private Double tic;
    private Double scanMzWindowLower;
    private Double scanMzWindowUpper;
    private Map<String, String> metaExtraInfo = Collections.emptyMap();

    /**
     * @param rt retention time in minutes, or null
     * @param centroided null when unknown
     */
    public ScanDefault(int num, String id, Double rt, int msLevel, Boolean centroided) {
        this.num = num;
        this.id = id;
        this.rt = rt;
        this.msLevel = msLevel;
        this.centroided = centroided;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Integer getMsLevel() {
        return msLevel;
    }

    @Override
    public Boolean isCentroided() {
        return centroided;
    }

    @Override
    public Double getRt() {
        return rt;
    }

    @Override
    public Double getIm() {
        return im;
    }

    public void setIm(double im) {
        this.im = im;
    }

    @Override
    public ISpectrum fetchSpectrum() {
        return spectrum;
    }

    public void setSpectrum(ISpectrum spectrum) {
        this.spectrum = spectrum;
    }

    @Override
    public List<Double> getCompensationVoltages() {
        return compensationVoltages;
    }

    public void setCompensationVoltages(List<Double> compensationVoltages) {
        this.compensationVoltages = compensationVoltages == null ? new ArrayList<>(0) : compensationVoltages;
    }

    @Override
    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    /** The first precursor added, or null. */
    @Override
    public PrecursorInfo getPrecursor() {
        return precursors.isEmpty() ? null : precursors.get(0);
    }

    public void addPrecursor(PrecursorInfo precursor) {
        precursors.add(precursor);
    }

    // The next three are accepted for the callers; nothing reads them back, so they are not kept.

    public void setScanRange(DoubleRange scanRange) {
    }

    /**
     * The scan type is dropped here, whereas the umich.ms ScanDefault keeps it and returns it from
     * getScanType.
     */
    public void setScanType(ScanType scanType) {
    }

    /** Spectra are always held in memory (STRONG). */
    public void setStorageStrategy(StorageStrategy storageStrategy) {
    }

    // The values below are written out by the mzML writer.

    public Polarity getPolarity() {
        return polarity;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    public Double getBasePeakMz() {
        return basePeakMz;
    }

    public void setBasePeakMz(double basePeakMz) {
        this.basePeakMz = basePeakMz;
    }

    public Double getBasePeakIntensity() {
        return basePeakIntensity;
    }

    public void setBasePeakIntensity(double basePeakIntensity) {
        this.basePeakIntensity = basePeakIntensity;
    }

    public Double getTic() {
        return tic;
    }

    public void setTic(double tic) {
        this.tic = tic;
    }

    public Double getScanMzWindowLower() {
        return scanMzWindowLower;
    }

    public void setScanMzWindowLower(double scanMzWindowLower) {
        this.scanMzWindowLower = scanMzWindowLower;
    }

    public Double getScanMzWindowUpper() {
        return scanMzWindowUpper;
    }

    public void setScanMzWindowUpper(double scanMzWindowUpper) {
        this.scanMzWindowUpper = scanMzWindowUpper;
    }

    /** Free-form name/value pairs; empty, never null, when none were set. */
    public Map<String, String> getMetaExtraInfo() {
        return metaExtraInfo;
    }

    public void setMetaExtraInfo(Map<String, String> metaExtraInfo) {
        this.metaExtraInfo = metaExtraInfo == null ? Collections.emptyMap() : metaExtraInfo;
    }
}
