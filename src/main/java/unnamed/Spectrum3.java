/*
 * Holds one mass spectrum with its precursor data and parallel m/z and intensity arrays, and
 * preprocesses those arrays for searching. An instance is built from explicit values, from an
 * MZBIN record, or as a deep copy of another instance. filterPeaks (or the simpler
 * filterAndNormalize and mergePeaks) then rewrites peakMz and peakIntensities in place and fills
 * scaledIntensities, or nulls the arrays when the spectrum is rejected. addShiftedIons reads
 * scaledIntensities, so it must run after filterPeaks or filterAndNormalize. toScan and
 * toMzBinSpectrum export the current state, and getActivationType maps an IScan from the scan
 * library to an ActivationType.
 */
package unnamed;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.util.DoubleRange;
import umich.ms.util.ScanIdNum;
import unnamed.SearchParams.ActivationType;
import unnamed.SearchParams.LabileSearchMode;

/**
 * Ordered by retention time, then scan number. Comparable is raw, so compareTo casts its argument
 * and throws ClassCastException for any non-Spectrum3.
 */
public final class Spectrum3 implements Comparable{
    /**
     * Built as runName.scan.scan.charge, e.g. run "a", scan 120, charge 2 gives "a.120.120.2".
     */
    public final String specId;
    /**
     * Combined with charge as (selectedMz - 1.0072764158248901) * charge to get the mass used by
     * filterPeaks, addShiftedIons and isInPrecursorWindow.
     */
    public final double selectedMz;
    public final int scanNum;
    /**
     * filterPeaks rejects values above 7 and skips its mass-range check for 0; addShiftedIons does
     * nothing for 0.
     */
    public final byte charge;
    /**
     * toScan attaches precursor and activation data only when this is above 1.
     */
    public final byte msLevel;
    public final String nativeId;
    public final int parentScanNum;
    public final double retentionTime;
    public final float precursorIntensity;
    public final float precursorIonMobility;
    /**
     * isolationLow and isolationHigh drive precursor-peak removal only while their span is at most
     * 20.
     */
    public final double isolationLow;
    public final double isolationHigh;
    public final double isolatedMz;
    /**
     * Whole number; the MZBIN constructor rounds the record's value.
     */
    public final int compensationVoltage;

    public final ActivationType activationMethod;
    public final String filterString;

    /**
     * peakMz and peakIntensities are parallel, with equal lengths. After filterPeaks or mergePeaks
     * they are sorted by ascending m/z, or null if the spectrum was rejected.
     */
    public float[] peakMz;
    public float[] peakIntensities;
    /**
     * The raw arrays are filled only by filterPeaks with keepRaw set, and toScan(true) reads them.
     */
    public float[] rawPeakMz;
    public float[] rawPeakIntensities;
    /**
     * Intensity relative to the spectrum maximum times 100000, truncated to int, parallel to
     * peakMz once a filtering method has run.
     */
    public int[] scaledIntensities;
    /**
     * Stays at -1 unless set, and toScan exports it only when it is above 0.
     */
    public float uncalibratedPrecursorMz = -1;
    public boolean glycanEvidence;
    /**
     * Static, so it is shared by every instance: one caught IllegalArgumentException in
     * getActivationType clears it for the whole process.
     */
    private static boolean warningPending = true;
    private String runName;

    /**
     * Creates an MS2 spectrum with zero-filled peak arrays of numPeaks for the caller to fill.
     * Parent scan, isolated m/z, isolation window and compensation voltage are all 0.
     */
    public Spectrum3(int numPeaks,
                     String runName,
                     int scanNum,
                     String nativeId,
                     byte charge,
                     double retentionTime,
                     double selectedMz,
                     float precursorIntensity,
                     float precursorIonMobility,
                     ActivationType activationMethod,
                     String filterString
    ) {
        this.peakMz = new float[numPeaks];
        this.peakIntensities = new float[numPeaks];
        this.runName = runName;
        this.scanNum = scanNum;
        specId = this.runName + "." + this.scanNum + "." + this.scanNum + "." + charge;
        this.nativeId = nativeId;
        this.parentScanNum = 0;
        this.charge = charge;
        this.msLevel = 2;
        this.retentionTime = retentionTime;
        this.isolatedMz = 0;
        this.selectedMz = selectedMz;
        this.precursorIntensity = precursorIntensity;
        this.precursorIonMobility = precursorIonMobility;
        this.activationMethod = activationMethod;
        this.filterString = filterString;
        this.isolationLow = 0;
        this.isolationHigh = 0;
        this.compensationVoltage = 0;
    }

    /**
     * Stores the given peak arrays themselves, not copies, so later writes by the caller or by the
     * filtering methods are seen on both sides.
     */
    public Spectrum3(
            String runName,
            int scanNum,
            String nativeId,
            int parentScanNum,
            byte charge,
            byte msLevel,
            double retentionTime,
            double isolatedMz,
            double selectedMz,
            float precursorIntensity,
            float precursorIonMobility,
            ActivationType activationMethod,
            String filterString,
            float[] peakMz,
            float[] peakIntensities,
            double isolationLow,
            double isolationHigh,
            int compensationVoltage) {
        this.runName = runName;
        this.scanNum = scanNum;
        this.specId = this.runName + "." + this.scanNum + "." + this.scanNum + "." + charge;
        this.nativeId = nativeId;
        this.parentScanNum = parentScanNum;
        this.charge = charge;
        this.msLevel = msLevel;
        this.retentionTime = retentionTime;
        this.isolatedMz = isolatedMz;
        this.selectedMz = selectedMz;
        this.precursorIntensity = precursorIntensity;
        this.precursorIonMobility = precursorIonMobility;
        this.activationMethod = activationMethod;
        this.filterString = filterString;
        this.peakMz = peakMz;
        this.peakIntensities = peakIntensities;
        this.isolationLow = isolationLow;
        this.isolationHigh = isolationHigh;
        this.compensationVoltage = compensationVoltage;
    }

    /**
     * Copies an MZBIN record. Its peak m/z values are doubles and are narrowed to float here,
     * while intensities are taken as the record's own array.
     */
    public Spectrum3(MZBINFile.MZBINSpectrum spec, String runName) {
        this.runName = runName;
        // The numeric scan number comes from the native id, with the record's scanNum passed along
        // as well.
        this.scanNum = ScanIdNum.getNumFromId(spec.id, spec.scanNum);

        this.specId = this.runName + "." + this.scanNum + "." + this.scanNum + "." + spec.charge;
        this.nativeId = spec.id;
        this.parentScanNum = spec.parentScan;
        this.charge = (byte) spec.charge;
        this.msLevel = (byte) spec.msLevel;
        this.retentionTime = spec.retentionTime;
        this.isolationLow = spec.isolationWindowLow;
        this.isolationHigh = spec.isolationWindowHigh;
        this.isolatedMz = spec.isolatedMz;
        this.selectedMz = spec.selectedMz;
        this.precursorIntensity = spec.precursorInt;
        this.precursorIonMobility = spec.precursorIM;
        // The stored integer is used as an index into valuesArray(), while toMzBinSpectrum writes
        // ordinal(). A round trip gives the same type only while the two orders agree.
        this.activationMethod = ActivationType.valuesArray()[spec.activationMethod];
        this.filterString = "";
        // Math.round on a float rounds half up to an int, e.g. -45.5 becomes -45 and 45.5 becomes
        // 46.
        this.compensationVoltage = Math.round(spec.compensationVoltage);
        this.peakMz = Floats.toArray(Doubles.asList(spec.peakMZ));
        this.peakIntensities = spec.peakInt;
        this.uncalibratedPrecursorMz = spec.uncalibratedPrecursorMz;
    }

    /**
     * Deep copy: each non-null array is duplicated, so filtering the copy leaves the original's
     * peaks intact, and null arrays stay null.
     */
    public Spectrum3(Spectrum3 other) {
        this.runName = other.runName;
        this.specId = other.specId;
        this.scanNum = other.scanNum;
        this.nativeId = other.nativeId;
        this.parentScanNum = other.parentScanNum;
        this.charge = other.charge;
        this.msLevel = other.msLevel;
        this.retentionTime = other.retentionTime;
        this.isolationLow = other.isolationLow;
        this.isolationHigh = other.isolationHigh;
        this.compensationVoltage = other.compensationVoltage;
        this.isolatedMz = other.isolatedMz;
        this.selectedMz = other.selectedMz;
        this.precursorIntensity = other.precursorIntensity;
        this.precursorIonMobility = other.precursorIonMobility;
        this.activationMethod = other.activationMethod;
        this.filterString = other.filterString;
        if (other.peakMz != null) {
            peakMz = new float[other.peakMz.length];
            System.arraycopy(other.peakMz, 0, peakMz, 0, other.peakMz.length);
        }
        if (other.peakIntensities != null) {
            peakIntensities = new float[other.peakIntensities.length];
            System.arraycopy(other.peakIntensities, 0, peakIntensities, 0, other.peakIntensities.length);
        }
        if (other.rawPeakMz != null) {
            rawPeakMz = new float[other.rawPeakMz.length];
            System.arraycopy(other.rawPeakMz, 0, rawPeakMz, 0, other.rawPeakMz.length);
        }
        if (other.rawPeakIntensities != null) {
            rawPeakIntensities = new float[other.rawPeakIntensities.length];
            System.arraycopy(other.rawPeakIntensities, 0, rawPeakIntensities, 0, other.rawPeakIntensities.length);
        }
        if (other.scaledIntensities != null) {
            scaledIntensities = new int[other.scaledIntensities.length];
            System.arraycopy(other.scaledIntensities, 0, scaledIntensities, 0, other.scaledIntensities.length);
        }
        this.uncalibratedPrecursorMz = other.uncalibratedPrecursorMz;
        this.glycanEvidence = other.glycanEvidence;
    }

    /**
     * Releases every peak array while keeping the metadata. Methods that read peaks afterwards
     * would find null.
     */
    public final void clearPeaks() {
        peakMz = null;
        peakIntensities = null;
        rawPeakMz = null;
        rawPeakIntensities = null;
        scaledIntensities = null;
    }

    /**
     * Writes the current, possibly filtered, peaks back to an MZBIN record. peakMz must be
     * non-null, m/z values are widened to double, and retention time is narrowed to float.
     */
    public final MZBINFile.MZBINSpectrum toMzBinSpectrum() {
        return new MZBINFile.MZBINSpectrum(
                scanNum,
                nativeId,
                peakMz.length,
                (float) retentionTime,
                uncalibratedPrecursorMz,
                msLevel,
                charge,
                isolatedMz,
                precursorIntensity,
                isolationLow,
                isolationHigh,
                parentScanNum,
                0,
                0,
                0,
                0,
                compensationVoltage,
                selectedMz,
                activationMethod.ordinal(),
                precursorIonMobility,
                Doubles.toArray(Floats.asList(peakMz)),
                peakIntensities);
    }

    /**
     * Builds a library IScan from either the raw arrays (needs filterPeaks with keepRaw) or the
     * current ones. One pass collects minimum, maximum, base-peak m/z and total intensity. For
     * intensities 5, 9, 9 at m/z 100, 200, 300, the maximum is 9, the base peak is 200 (the first
     * maximum wins because the test is strict), the total is 23 and the minimum is 5.
     */
    public final IScan toScan(boolean raw) {
        // maxInt starts at 0, so when no intensity is positive the base peak m/z stays 0.
        double minInt = Float.MAX_VALUE;
        double maxInt = 0;
        double basePeakMz = 0;
        double tic = 0;
        double[] boxedMzs, boxedIntensites;
        if (raw) {
            boxedMzs = new double[rawPeakMz.length];
            boxedIntensites = new double[rawPeakIntensities.length];
            for (int i = 0; i < rawPeakIntensities.length; ++i) {
                minInt = rawPeakIntensities[i] < minInt? rawPeakIntensities[i] : minInt;
                if (rawPeakIntensities[i] > maxInt) {
                    maxInt = rawPeakIntensities[i];
                    basePeakMz = rawPeakMz[i];
                }
                boxedMzs[i] = rawPeakMz[i];
                boxedIntensites[i] = rawPeakIntensities[i];
                tic += rawPeakIntensities[i];
            }
        } else {
            boxedMzs = new double[peakMz.length];
            boxedIntensites = new double[peakIntensities.length];
            for (int i = 0; i < peakIntensities.length; ++i) {
                minInt = peakIntensities[i] < minInt? peakIntensities[i] : minInt;
                if (peakIntensities[i] > maxInt) {
                    maxInt = peakIntensities[i];
                    basePeakMz = peakMz[i];
                }
                boxedMzs[i] = peakMz[i];
                boxedIntensites[i] = peakIntensities[i];
                tic += peakIntensities[i];
            }
        }
        SpectrumDefault defSpec = new SpectrumDefault(boxedMzs, boxedIntensites, null, minInt, minInt, maxInt, basePeakMz, tic);
        // The native id is synthesized from scanNum rather than taken from nativeId, e.g. scan 42
        // gives "controllerType=0 controllerNumber=1 scan=42".
        ScanDefault defScan = new ScanDefault(scanNum, nativeIdForScan(scanNum), retentionTime, msLevel, true);
        defScan.setSpectrum(defSpec);
        defScan.setIm(precursorIonMobility);
        defScan.setScanRange(new DoubleRange(scanNum, scanNum));
        defScan.setPolarity(Polarity.POSITIVE);
        // A single compensation voltage is exported, converted to double.
        List<Double> compVoltage = new ArrayList<>(1);
        compVoltage.add((double)compensationVoltage);
        defScan.setCompensationVoltages(compVoltage);
        defScan.setScanType(ScanType.FULL);
        defScan.setBasePeakMz(basePeakMz);
        defScan.setBasePeakIntensity(maxInt);
        defScan.setTic(tic);
        // The window bounds are the first and last m/z, which are the extremes only when the array
        // is sorted, as filterPeaks leaves it.
        defScan.setScanMzWindowLower(boxedMzs[0]);
        defScan.setScanMzWindowUpper(boxedMzs[boxedMzs.length - 1]);
        defScan.setFilterString(filterString);
        defScan.setStorageStrategy(StorageStrategy.STRONG);

        // The default -1 and any zero value are left out, so the extra info is set only for a real
        // uncalibrated m/z.
        if (uncalibratedPrecursorMz > 0) {
            Map<String, String> mstuff = new HashMap<>();
            mstuff.put("uncalibrated precursor mz", "" + uncalibratedPrecursorMz);
            defScan.setMetaExtraInfo(mstuff);
        }

        // Only spectra above MS1 get precursor, isolation and activation details. MS1 scans are
        // returned without them.
        if (msLevel > 1) {
            PrecursorInfo precInfo = new PrecursorInfo();
            precInfo.setParentScanNum(parentScanNum);
            // The parent reference uses the same synthesized format as the scan's own id.
            precInfo.setParentScanRefRaw(nativeIdForScan(parentScanNum));
            precInfo.setMzRangeStart(isolationLow);
            precInfo.setMzRangeEnd(isolationHigh);
            precInfo.setMzTarget(isolatedMz);
            precInfo.setMzTargetMono(selectedMz);
            precInfo.setCharge((int) charge);
            precInfo.setIntensity(precursorIntensity);
            // The precursor level is one below this spectrum's level, e.g. 1 for an MS2 scan.
            precInfo.setPrecursorMsLevel(msLevel - 1);
            // The 2D isolation range uses the single precursor ion mobility for both of its
            // mobility bounds.
            PrecursorInfo.IsolationRange2D ir2d = new PrecursorInfo.IsolationRange2D(
                    isolationLow,
                    isolationHigh,
                    precursorIonMobility,
                    precursorIonMobility
            );
            List<PrecursorInfo.IsolationRange2D> irl = new ArrayList<>(1);
            irl.add(ir2d);
            precInfo.setIsolationRanges(irl);
            ActivationInfo activationInfo = new ActivationInfo();
            // Each known activation type is written as its controlled-vocabulary accession and
            // name. Any other value gets the "UNKNOWN" name.
            switch (activationMethod) {
                case CID:
                    activationInfo.setActivationMethod(new ActivationCVTerm(
                            "MS:1000133",
                            "collision-induced dissociation",
                            ""
                    ));
                    break;
                case HCD:
                    activationInfo.setActivationMethod(new ActivationCVTerm(
                            "MS:1000422",
                            "beam-type collision-induced dissociation",
                            ""
                    ));
                    break;
                case ETD:
                    activationInfo.setActivationMethod(new ActivationCVTerm(
                            "MS:1000598",
                            "electron transfer dissociation",
                            ""
                    ));
                    break;
                case ECD:
                    activationInfo.setActivationMethod(new ActivationCVTerm(
                            "MS:1000250",
                            "electron capture dissociation",
                            ""
                    ));
                    break;
                default:
                    activationInfo.setActivationMethod(new ActivationCVTerm(
                            "MS:1000044",
                            "UNKNOWN",
                            ""
                    ));
                    break;
            }
            precInfo.setActivationInfo(activationInfo);
            defScan.addPrecursor(precInfo);
        }
        return defScan;
    }

    /**
     * Formats a scan number into the fixed native id layout used for both the scan and its parent.
     */
    private static String nativeIdForScan(int s) {
        return String.format("controllerType=0 controllerNumber=1 scan=%d", s);
    }

    @Override
    public final String toString() {
        // Example: scan 42, charge 2, level 2, RT 12.3456, selected 500.25, isolated 500.3, window
        // 499.8 to 500.8, mobility 0.9 gives "42 2 2 12.346 500.2500 500.3000@[499.8000,500.8000]
        // 0.9000".
        return String.format(
                "%d %d %d %.3f %.4f %.4f@[%.4f,%.4f] %.4f",
                scanNum,
                charge,
                msLevel,
                retentionTime,
                selectedMz,
                isolatedMz,
                isolationLow,
                isolationHigh,
                precursorIonMobility
        );
    }

    /**
     * Lighter alternative to filterPeaks: it keeps peak order, applies no thresholds, and only
     * optionally drops the isolation window before scaling to a maximum of 100.
     */
    public final void filterAndNormalize(SearchParams params) {
        // Filter for precursor and normalize
        List<Long> peakIntensityAndMZ = new ArrayList<>(peakMz.length);
        if (params.remove_precursor_peak == 1) {
            for (int i = 0; i < peakMz.length; ++i) {
                // A peak is kept when the window is wider than 20 or the peak lies strictly
                // outside it. So with a window of 499.5 to 500.5, peaks at 500.0 and exactly 499.5
                // are dropped and 499.4 is kept.
                if (isolationHigh - isolationLow > 20 || peakMz[i] < isolationLow || peakMz[i] > isolationHigh) {
                    // Packs m/z bits in the high half and intensity bits in the low half of one
                    // long, so each surviving pair moves together and any float value survives
                    // exactly.
                    peakIntensityAndMZ.add((((long) Float.floatToRawIntBits(peakMz[i])) << 32) | Float.floatToRawIntBits(peakIntensities[i]));
                }
            }
            peakMz = new float[peakIntensityAndMZ.size()];
            peakIntensities = new float[peakIntensityAndMZ.size()];
            for (int i = 0; i < peakIntensityAndMZ.size(); ++i) {
                // Shifting right 32 and casting to int restores exactly the m/z bits.
                peakMz[i] = Float.intBitsToFloat((int) (peakIntensityAndMZ.get(i) >> 32));
                // Casting the long to int keeps only the low 32 bits, which are the intensity.
                peakIntensities[i] = Float.intBitsToFloat((int) (long) peakIntensityAndMZ.get(i));
            }
        }
        // maxInt starts at 0 and only grows, so it ends at the largest positive intensity.
        float maxInt = 0.0F;
        float[] intensities = peakIntensities;
        int count = intensities.length;
        int index = 0;
        while (index < count) {
            float f = intensities[index];
            if (f > maxInt) {
                maxInt = f;
            }
            index++;
        }
        this.scaledIntensities = new int[peakMz.length];
        for (int i = 0; i < peakMz.length; ++i) {
            // Square-root mode: an intensity of 9 with maximum 100 becomes 30.0 (scaled 30000),
            // against 9.0 (scaled 9000) when linear.
            if (params.intensityTransform == 1) {
                // The scaled value must be computed before the next line overwrites the intensity
                // it reads.
                this.scaledIntensities[i] = (int)(100000.0 * Math.sqrt(this.peakIntensities[i] / maxInt));
                this.peakIntensities[i] = (float)(100.0 * Math.sqrt(this.peakIntensities[i] / maxInt));
                continue;
            }
            // Same order as above: scaled first, then the intensity is replaced.
            this.scaledIntensities[i] = (int)(100000.0f * this.peakIntensities[i] / maxInt);
            this.peakIntensities[i] = 100.0f * this.peakIntensities[i] / maxInt;
        }
    }
    /**
     * Main preprocessing. It rejects by charge and mass, drops unusable peaks, merges duplicates,
     * keeps the top peaks either globally or per 100 m/z bin, and normalizes. On any rejection
     * peakMz, peakIntensities and scaledIntensities become null.
     */
    public final void filterPeaks(SearchParams params, boolean keepRaw) {
        if (charge > 7) {
            this.peakMz = null;
            this.peakIntensities = null;
            this.scaledIntensities = null;
            return;
        }
        // Mass (selectedMz - 1.0072764158248901) * charge must lie in 200 to 15000. For example,
        // 100.5 at charge 1 gives about 99.5 and is rejected, while 500.5 at charge 2 gives about
        // 999 and is kept.
        if (charge > 0 && ((selectedMz - 1.0072764158248901) * (double) charge < 200.0 || (selectedMz - 1.0072764158248901) * (double) charge > 15000.0)) {
            this.peakMz = null;
            this.peakIntensities = null;
            this.scaledIntensities = null;
            return;
        }
        // Raw copies are taken before any filtering, so they hold every original peak, including
        // ones rejected below.
        if (keepRaw) {
            rawPeakMz = new float[this.peakMz.length];
            rawPeakIntensities = new float[this.peakIntensities.length];
            System.arraycopy(this.peakMz, 0, rawPeakMz, 0, this.peakMz.length);
            System.arraycopy(this.peakIntensities, 0, rawPeakIntensities, 0, this.peakIntensities.length);
        }

        // Keying by m/z sorts peaks ascending and merges identical m/z values, keeping the larger
        // intensity.
        TreeMap<Float, Float> peaks = new TreeMap();
        double diagIntensity = 0;
        double maxIntensity = 0;
        for (int i = 0; i < this.peakMz.length; ++i) {
            // A peak is skipped when its intensity is not above 0.001 (NaN included, since the
            // tests are negated), when its m/z lies inside the inclusive clear range, when its m/z
            // is 10 or less, or when it falls in the precursor window.
            if (!(this.peakIntensities[i] > 0.001)
                    || !(this.peakMz[i] > params.clearMzUpper || this.peakMz[i] < params.clearMzLower)
                    || !(this.peakMz[i] > 10.0)
                    || isInPrecursorWindow(i, params)
            ) continue;

            // In diagnostic mode, peaks near a listed mass are removed from the spectrum but their
            // intensity is summed. maxIntensity is tracked over all surviving peaks, diagnostic
            // ones included.
            if (params.diagnosticIntensityFilter > 0 && params.labileSearchMode != LabileSearchMode.OFF) {
                if (this.peakIntensities[i] > maxIntensity) maxIntensity = this.peakIntensities[i];
                if (!isNearListedMass(i, params)) {
                    peaks.put(this.peakMz[i], Math.max(this.peakIntensities[i], peaks.getOrDefault(this.peakMz[i], 0.0F)));
                } else {
                    diagIntensity += this.peakIntensities[i];
                }
            } else {
                peaks.put(this.peakMz[i], Math.max(this.peakIntensities[i], peaks.getOrDefault(this.peakMz[i], 0.0F)));
            }
        }
        // With filter 0.1, maximum 1000 and diagnostic sum 150, evidence is true. Outside
        // diagnostic mode both sums stay 0, and 0 > 0 is false.
        glycanEvidence = ((params.labileSearchMode == LabileSearchMode.NGLYCAN) || params.labileSearchMode == LabileSearchMode.LABILE) && diagIntensity > params.diagnosticIntensityFilter * maxIntensity;

        // The minimum-peak check runs twice: here on all merged peaks, and again after
        // thresholding.
        if (peaks.size() < params.minimumPeaks) {
            // Nothing to search :(
            this.peakMz = null;
            this.peakIntensities = null;
            this.scaledIntensities = null;
            return;
        }

        // Get the top peaks intensity
        List<Float> sortedIntensities = new ArrayList<Float>(peaks.values());
        sortedIntensities.sort(Comparator.reverseOrder());
        // The largest merged intensity is the normalization base in both branches, even when peaks
        // are kept per bin.
        float maxInSpectra = (Float)sortedIntensities.get(0);
        TreeMap selectedPeaks;
        if (params.lowResolution) {
            // Keep the top peaks of each 100 m/z bin
            int numBins = (int)Math.ceil(((Float)peaks.lastKey() + 10.0f) / 100.0f);
            // Integer division: useTopNPeaks 150 keeps 10 per bin.
            int topPeaksPerBin = params.useTopNPeaks / 15;
            TreeMap<Float, Float> topPeaks = new TreeMap();
            for (int i = 0; i < numBins; ++i) {
                // Each bin is half-open, so a peak at exactly 200.0 belongs to the bin starting at
                // 200.
                NavigableMap<Float, Float> cbin = peaks.subMap(Float.valueOf(100.0f * (float)i), true, Float.valueOf(100.0f * (float)(i + 1)), false);
                if (cbin.isEmpty())
                    continue;
                // Bins with few peaks are kept whole, without the minimumRatio test.
                if (cbin.size() <= topPeaksPerBin) {
                    topPeaks.putAll(cbin);
                    continue;
                }
                List<Float> cbinInt = new ArrayList<Float>(cbin.values());
                cbinInt.sort(Comparator.reverseOrder());
                float cmaxInBin = (Float)cbinInt.get(0);
                // The cut-off is the larger of the topPeaksPerBin-th intensity and binMax *
                // minimumRatio. Ties at the cut-off are all kept, so intensities 50, 40, 40, 10
                // with 2 per bin give a cut-off of 40 and keep three peaks.
                float cmin = Math.max((Float)cbinInt.get(Math.min(cbinInt.size() - 1, topPeaksPerBin - 1)), (float)((double)cmaxInBin * params.minimumRatio));
                for (Map.Entry entry : cbin.entrySet()) {
                    if (!(((Float)entry.getValue()).floatValue() >= cmin)) continue;
                    topPeaks.put((Float) entry.getKey(), (Float) entry.getValue());
                }
            }
            selectedPeaks = topPeaks;
        } else {
            // Same rule over the whole spectrum. For intensities 100, 80, 60, 60, 5 with
            // useTopNPeaks 3 and ratio 0.01, the cut-off is max(60, 1) = 60, so four peaks stay.
            float cmin = Math.max((Float)sortedIntensities.get(Math.min(sortedIntensities.size() - 1, params.useTopNPeaks - 1)), (float)((double)maxInSpectra * params.minimumRatio));
            TreeMap<Float, Float> topPeaks = new TreeMap();
            for (Map.Entry entry : peaks.entrySet()) {
                if (!(((Float)entry.getValue()).floatValue() >= cmin)) continue;
                topPeaks.put((Float) entry.getKey(), (Float) entry.getValue());
            }
            selectedPeaks = topPeaks;
        }
        if (selectedPeaks.size() < params.minimumPeaks) {
            // Nothing to search :(
            this.peakMz = null;
            this.peakIntensities = null;
            this.scaledIntensities = null;
            return;
        }

        // Iterating the TreeMap rebuilds all three arrays in ascending m/z order.
        this.scaledIntensities = new int[selectedPeaks.size()];
        this.peakMz = new float[selectedPeaks.size()];
        this.peakIntensities = new float[selectedPeaks.size()];
        int i = 0;
        for (Map.Entry entry : (java.util.Set<Map.Entry>) selectedPeaks.entrySet()) {
            this.peakMz[i] = (Float) entry.getKey();
            // An intensityTransform of 1 selects square-root scaling. A peak at 25% of the maximum
            // becomes 50.0 (scaled 50000), versus 25.0 (scaled 25000) when linear.
            if (params.intensityTransform == 1) {
                this.peakIntensities[i] = (float)(100.0 * Math.sqrt(((Float) entry.getValue()).floatValue() / maxInSpectra));
                this.scaledIntensities[i] = (int)(100000.0 * Math.sqrt(((Float) entry.getValue()).floatValue() / maxInSpectra));
            } else {
                this.peakIntensities[i] = 100.0f * ((Float) entry.getValue()).floatValue() / maxInSpectra;
                this.scaledIntensities[i] = (int)(100000.0f * ((Float) entry.getValue()).floatValue() / maxInSpectra);
            }
            ++i;
        }
    }

    /**
     * Sorts peaks by m/z, merges identical m/z values to their maximum intensity, and drops peaks
     * with intensity 0.001 or less or m/z 10 or less. No scaling is done, and scaledIntensities is
     * changed only when nothing survives.
     */
    public final void mergePeaks() {
        TreeMap<Float, Float> peaks = new TreeMap<>();
        for (int i = 0; i < this.peakMz.length; ++i) {
            if (!(this.peakIntensities[i] > 0.001) || !(this.peakMz[i] > 10.0)) continue;
            peaks.put(this.peakMz[i], Math.max(this.peakIntensities[i], peaks.getOrDefault(this.peakMz[i], 0.0f)));
        }
        if (peaks.isEmpty()) {
            this.peakMz = null;
            this.peakIntensities = null;
            this.scaledIntensities = null;
            return;
        }
        this.peakMz = new float[peaks.size()];
        this.peakIntensities = new float[peaks.size()];
        int i = 0;
        for (Map.Entry<Float, Float> entry : peaks.entrySet()) {
            this.peakMz[i] = entry.getKey();
            this.peakIntensities[i] = entry.getValue();
            ++i;
        }
    }
    /**
     * For each of the maxPeaks most intense peaks, adds complement peaks for fragment charges 1 up
     * to min(2, charge - 1), copying the source intensities. Requires scaledIntensities to be
     * parallel to peakMz.
     */
    public final void addShiftedIons(int maxPeaks, double shift) {
        if (maxPeaks > this.peakIntensities.length) {
            maxPeaks = (int) this.peakIntensities.length;
        }
        if (this.charge == 0) {
            return;
        }
        // For selectedMz 500.5 at charge 2, this gives about 998.9854.
        double pepMass = (this.selectedMz - 1.0072764158248901) * this.charge;
        List<Peak> topPeaks = new ArrayList<>();
        for (int i = 0; i < this.peakIntensities.length; ++i) {
            topPeaks.add(new Peak(this.peakMz[i], this.peakIntensities[i], this.scaledIntensities[i]));
        }
        // The list is sorted by descending intensity. Added peaks go to its end, so indices below
        // maxPeaks still name original peaks while the list grows.
        topPeaks.sort((o1, o2) -> -1 * Float.compare(o1.intensity, o2.intensity));
        for (int i = 0; i < maxPeaks; ++i) {
            // The loop variable shadows the field, so this.charge is the precursor charge. A
            // charge-1 precursor gets no complements, but its arrays are still rebuilt.
            for (int charge = 1; charge <= Math.min(2, this.charge - 1); ++charge) {
                // Continuing the example above, a peak at 300 with fragment charge 1 and shift 0
                // gives 998.9854 - (300 - 1.0073), about 699.9927.
                double complementMz = pepMass - ((topPeaks.get(i).mz * charge) - charge * 1.0072764F) + shift;
                topPeaks.add(new Peak(((float) complementMz), topPeaks.get(i).intensity, topPeaks.get(i).scaledIntensity));

            }
        }

        // The final sort by m/z does not merge a complement that lands on an existing m/z.
        topPeaks.sort((o1, o2) -> Float.compare(o1.mz, o2.mz));
        this.scaledIntensities = new int[topPeaks.size()];
        this.peakMz = new float[topPeaks.size()];
        this.peakIntensities = new float[topPeaks.size()];
        for (int i = 0; i < topPeaks.size(); ++i) {
            this.scaledIntensities[i] = topPeaks.get(i).scaledIntensity;
            this.peakMz[i] = topPeaks.get(i).mz;
            this.peakIntensities[i] = topPeaks.get(i).intensity;
        }

    }
    /**
     * Tests a peak against each diagnostic mass with exclusive bounds: in ppm when
     * fragmentMassUnits is 1, otherwise absolute. At 204.0867 the window is about ±0.0041 for 20
     * ppm, or ±0.02 for a 0.02 absolute tolerance. An empty list gives false.
     */
    private boolean isNearListedMass(int peakIx, SearchParams params) {
        double[] listedMasses = params.diagnosticFragments;
        int count = listedMasses.length;
        int index = 0;
        while (index < count) {
            double listedMass = listedMasses[index];
            double peakMass = this.peakMz[peakIx];
            double massTol = params.fragmentMassTolerance;
            double upperMassRange = params.fragmentMassUnits == 1 ? (1.0 + massTol * 1.0E-6) * listedMass : listedMass + massTol;
            double lowerMassRange = params.fragmentMassUnits == 1 ? (1.0 - massTol * 1.0E-6) * listedMass : listedMass - massTol;
            boolean nearMass = peakMass > lowerMassRange && peakMass < upperMassRange;
            if (nearMass) {
                return true;
            }
            ++index;
        }
        return false;
    }

    /**
     * remove_precursor_peak 0 never removes a peak. Mode 1 uses either an offset window around
     * selectedMz or the isolation window (only when it is at most 20 wide). Mode 2 also checks
     * every charge-reduced precursor. All bounds are exclusive.
     */
    private boolean isInPrecursorWindow(int peakIx, SearchParams params) {
        if (params.remove_precursor_peak == 0) {
            return false;
        }
        if (params.remove_precursor_peak == 1) {
            // dataType 0 uses offsets from selectedMz. With offsets -1.5 and 1.5 around 500, peaks
            // strictly between 498.5 and 501.5 are removed.
            if (params.dataType == 0) {
                if (this.peakMz[peakIx] > this.selectedMz + params.removePrecursorLower && this.peakMz[peakIx] < this.selectedMz + params.removePrecursorUpper) {
                    return true;
                }
            } else if (this.isolationHigh - this.isolationLow <= 20.0 && this.peakMz[peakIx] > this.isolationLow && this.peakMz[peakIx] < this.isolationHigh) {
                return true;
            }
            return false;
        }
        // Mode 2 adds checks only for dataType 0. Other data types never remove a peak in this
        // mode.
        if (params.remove_precursor_peak == 2) {
            if (params.dataType == 0) {
                if (this.peakMz[peakIx] > this.selectedMz + params.removePrecursorLower && this.peakMz[peakIx] < this.selectedMz + params.removePrecursorUpper) {
                    return true;
                }
                double currentMass = (this.selectedMz - 1.0072764158248901) * (double)this.charge;
                for (int charge = 1; charge <= this.charge; ++charge) {
                    // The m/z of the precursor at reduced charge z. Charge 3 at 400.0 rebuilds
                    // about 1200.0, giving about 400.0 for z 3, 600.0003 for z 2 and 1200.0011 for
                    // z 1.
                    double mz = (currentMass + this.charge * 1.0072764F + (this.charge - charge) * 0.00054858F) / charge;
                    if (!(this.peakMz[peakIx] > mz + params.removePrecursorLower) || !(this.peakMz[peakIx] < mz + params.removePrecursorUpper)) continue;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * MS1 scans and unmatched filter strings give UNKNOWN. A filter string containing "@" decides
     * alone; otherwise the precursor's activation term name is matched.
     */
    public static ActivationType getActivationType(IScan scan) {
        ActivationCVTerm activationNode = null;
        if (!(scan.getMsLevel() > 1)) return ActivationType.UNKNOWN;
        if (Spectrum3.getFilterOrEmpty(scan).contains("@")) {
            // Takes the first three characters after the first "@", e.g. "... @hcd30.00" yields
            // "hcd", compared to each label ignoring case.
            String actType = Spectrum3.getFilterOrEmpty(scan).split("@")[1].substring(0, 3);
            for (ActivationType at : ActivationType.valuesArray()) {
                if (!actType.equalsIgnoreCase(at.label)) continue;
                return at;
            }
        } else {
            try {
                activationNode = scan.getPrecursor().getActivationInfo().getActivationMethod();
                // Checked first because this name also contains the beam-type phrase, which would
                // otherwise map it to HCD.
                if (activationNode.name.equalsIgnoreCase("supplemental beam-type collision-induced dissociation")) {
                    return ActivationType.ETD;
                }
                String cvName = scan.getPrecursor().getActivationInfo().getActivationMethod().name.toLowerCase();

                // Beam-type must be tested before plain collision-induced dissociation, because
                // the latter phrase is a substring of the former.
                if (cvName.contains("beam-type collision-induced dissociation")) return ActivationType.HCD;
                if (cvName.contains("collision-induced dissociation")) return ActivationType.CID;
                if (cvName.contains("electron capture dissociation")) return ActivationType.ECD;
                if (cvName.contains("electron transfer dissociation")) return ActivationType.ETD;
                return ActivationType.UNKNOWN;
            } catch (IllegalArgumentException ex) {
                // warningPending is static, so only the first IllegalArgumentException in the
                // process is rethrown. Later ones return UNKNOWN.
                if (warningPending) {
                    warningPending = false;
                    // The message depends on whether the activation term was obtained before the
                    // exception.
                    if (activationNode != null) {
                        throw new NullPointerException(String.format("Activation type %s not recognized, activation filtering may be inconsistent! Please contact the developers to fix and/or disable activation type filtering.", activationNode.name));
                    } else {
                        throw new NullPointerException("Could not get the activation method.");
                    }
                } else {
                    return ActivationType.UNKNOWN;
                }
            } catch (NullPointerException ex) {
                return ActivationType.UNKNOWN;
            }
        }
        return ActivationType.UNKNOWN;
    }

    public static String getFilterOrEmpty(IScan scan) {
        // Lets callers run string tests such as contains("@") without a null check.
        return scan.getFilterString() == null ? "" : scan.getFilterString();
    }

    @Override
    public final int compareTo(Object o) {
        Spectrum3 other = (Spectrum3) o;
        // First sort by RT then by scan number
        if (this.retentionTime < other.retentionTime) {
            return -1;
        } else if (this.retentionTime > other.retentionTime) {
            return 1;
        } else {
            // Equal retention times fall back to scan number, e.g. scans 5 and 7 at 10.0 compare
            // as -1.
            return Integer.compare(this.scanNum, other.scanNum);
        }
    }

    /**
     * Keeps the m/z and both intensities of one peak together, so addShiftedIons can sort peaks
     * without the parallel arrays drifting apart.
     */
    static final class Peak {
        final int scaledIntensity;
        final float mz;
        final float intensity;

        Peak(float mz, float intensity, int scaledIntensity) {
            this.scaledIntensity = scaledIntensity;
            this.mz = mz;
            this.intensity = intensity;
        }
    }
}
