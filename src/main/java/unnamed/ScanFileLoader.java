/*
 * Reads one mzML, mzXML or Thermo RAW file into Spectrum3 objects. readScans picks a data source
 * from the file extension, guesses the instrument from the run's original files, then hands off to
 * loadScans and closes the source afterwards. loadScans loads either the whole run or only MS2
 * scans. It filters each scan by MS level, activation type, peak count and peak m/z and intensity,
 * and reads precursor, isolation window, ion mobility and compensation voltage values, with
 * defaults for missing data. Kept non-MS1 spectra end up in results and MS1 spectra in ms1Scans,
 * and callers read these fields after readScans returns.
 */
package unnamed;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.lcmsrun.OriginalFile;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;
import unnamed.SearchParams.ActivationType;
import unnamed.SearchParams.PrecursorMassMode;

/**
 *
 * Loads spectra from mzML, mzXML or Thermo RAW files.
 *
 */
final class ScanFileLoader {
    private final File file;
    private final boolean wholeRun;
    /**
     * Filled by loadScans with every kept scan whose MS level is not 1; null until readScans has
     * run.
     */
    Spectrum3[] results;
    /**
     * Stays null unless wholeRun is set; in that mode it receives the kept MS1 scans and is
     * trimmed to size after the scan loop.
     */
    ArrayList<Spectrum3> ms1Scans = null;
    private final int parsingTimeout;
    private final int minPeakCount;
    private final PrecursorMassMode precursorMassMode;
    private final int threadCount;
    /**
     * When true, the charge and precursor m/z from the file are ignored, and every MS2 scan must
     * carry an isolation window range or the process ends.
     */
    private final boolean requireWindows;

    /**
     * Only stores settings; nothing is read until readScans is called.
     */
    public ScanFileLoader(File file, boolean wholeRun, int parsingTimeout, int minPeakCount, PrecursorMassMode precursorMassMode, int threadCount, boolean requireWindows) {
        this.file = file;
        this.wholeRun = wholeRun;
        this.parsingTimeout = parsingTimeout;
        this.minPeakCount = minPeakCount;
        this.precursorMassMode = precursorMassMode;
        this.threadCount = threadCount;
        this.requireWindows = requireWindows;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the file readers propagate without a
     * throws clause.
     */
    @SneakyThrows
    public final void readScans(byte maxCharge, ArrayList<ActivationType> activationTypes, boolean filterByActivation) {
        // Element 1 of the split name is used as the extension, and element 0 labels every
        // spectrum made from this file.
        final String formatString = MSFragger.splitFileName(file.getName(), false)[1].toLowerCase();
        String ms_file_name = MSFragger.splitFileName(file.getName(), false)[0];

        ScanCollectionDefault scans = new ScanCollectionDefault();
        scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
        scans.isAutoloadSpectra(true);

        AbstractLCMSDataSource<?> currentSource = null;
        final String path = file.getAbsolutePath();

        // The finally block closes the source even when loading throws, for example when an MS2
        // scan has no precursor m/z.
        try {
            switch (formatString.toLowerCase()) {
                case "mzml":
                    currentSource = new MZMLFile(path);
                    break;
                case "mzxml":
                    currentSource = new MZXMLFile(path);
                    break;
                case "raw":
                    currentSource = new ThermoRawFile(path);
                    break;
                default:
                    throw new RuntimeException("Unrecognized file extension: " + formatString);
            }
            // For non-RAW input, the first original file that matches a rule decides: a location
            // ending in .d gives timstof, otherwise a name ending in .raw or .wiff gives thermo or
            // abi, and with no match the value stays unknown. Later code only tests it for
            // timstof, which skips both centroid checks.
            String buildInfo = "unknown";
            if (formatString.equalsIgnoreCase("raw")) {
                buildInfo = "thermo";
            } else {
                List<OriginalFile> ori = currentSource.fetchRunInfo().getOriginalFiles();
                for (OriginalFile of : ori) { // detect the instrument type from the original files
                    if (of.location.toLowerCase().endsWith(".d")) {
                        buildInfo = "timstof";
                        break;
                    } else if (of.name.toLowerCase().endsWith(".raw")) {
                        buildInfo = "thermo";
                        break;
                    } else if (of.name.toLowerCase().endsWith(".wiff")) {
                        buildInfo = "abi";
                        break;
                    }
                }
            }
            loadScans(ms_file_name, scans, currentSource, buildInfo, maxCharge, activationTypes, filterByActivation);
        } finally {
            if (currentSource != null)
                currentSource.close();
        }
    }

    @SneakyThrows
    private void loadScans(String ms_file_name, ScanCollectionDefault scans, AbstractLCMSDataSource<?> currentSource, String buildInfo, byte maxCharge, ArrayList<ActivationType> activationTypes, boolean filterByActivation) {
        {
            // Empty scans are excluded at the source, and the parsing threads and timeout come
            // from the constructor.
            currentSource.setExcludeEmptyScans(true);
            currentSource.setNumThreadsForParsing(threadCount);
            currentSource.setParsingTimeout(this.parsingTimeout);
            scans.setDataSource(currentSource);
            // Only wholeRun loads MS1 data and creates ms1Scans, so MS1 spectra can reach the add
            // at the end of the loop only in that mode.
            if (wholeRun) {
                scans.loadData(LCMSDataSubset.WHOLE_RUN);
                ms1Scans = new ArrayList<>();
            } else {
                scans.loadData(LCMSDataSubset.MS2_WITH_SPECTRA);
            }

            ArrayList<Spectrum3> spectra = new ArrayList<>();
            for (IScan scan : scans.getMapNum2scan().values()) {
                int scanNum = scan.getNum();
                // In wholeRun mode, levels above 2 are dropped; otherwise anything other than MS2
                // is dropped.
                if ((wholeRun && scan.getMsLevel() > 2) || (!wholeRun && scan.getMsLevel() != 2))
                    continue;
                // A scan flagged explicitly as not centroided ends the process; when the flag is
                // missing, the scan is checked later on its kept masses.
                if (scan.getMsLevel() == 2 && !buildInfo.contentEquals("timstof") && scan.isCentroided() != null && !scan.isCentroided()) {
                    System.err.println("\nThere are non-centroid MS2 spectra. Please prepare the spectral file with peak picking.");
                    System.exit(1);
                }
                byte charge = 0;
                if (!requireWindows) { // when searching windows, charge will be set by the isolation windows themselves
                    // A missing precursor or charge raises NullPointerException, which leaves the
                    // charge at 0.
                    try {
                        charge = scan.getPrecursor().getCharge().byteValue();
                    } catch (NullPointerException e) {
                    }
                }

                ActivationType specific_at = Spectrum3.getActivationType(scan);
                if (filterByActivation) {
                    // The filter is applied to MS1 scans too, with the scan's level passed along.
                    if (!SearchParams.activationMatches(activationTypes, specific_at, scan.getMsLevel())) {
                        continue;
                    }
                }

                int num_scan_peaks = 0;
                ISpectrum spec = scan.fetchSpectrum();
                if (spec != null && spec.getMZs() != null) {
                    num_scan_peaks = spec.getMZs().length;
                }
                // Quick rejection on the raw peak count; the count is checked again after peak
                // filtering.
                if (scan.getMsLevel() == 2 && num_scan_peaks < minPeakCount)
                    continue;

                // Missing values fall back to 0 for intensity, -1 for ion mobility and 0 for the
                // parent scan number.
                float precursorIntensity = 0;
                try {
                    precursorIntensity = scan.getPrecursor().getIntensity().floatValue();
                } catch (NullPointerException e) {
                }

                float precursorIM = -1.0f;
                try {
                    precursorIM = scan.getIm().floatValue();
                } catch (NullPointerException e) {
                }

                int parentScanNum = 0;
                try {
                    parentScanNum = scan.getPrecursor().getParentScanNum();
                } catch (NullPointerException e) {
                }

                Double num = scan.getRt();
                // A missing retention time becomes 0.
                double scanRetTime = num == null ? 0.0 : num;
                double precursor = 0;
                double isolated = 0;
                // Only MS2 scans get m/z values, and MS1 scans keep 0 for both. The isolated value
                // prefers the target m/z over the monoisotopic one. An IllegalStateException here
                // is not caught, so it ends readScans after the source is closed.
                if (scan.getMsLevel() == 2) {
                    if (scan.getPrecursor().getMzTarget() != null) {
                        isolated = scan.getPrecursor().getMzTarget();
                    } else if (scan.getPrecursor().getMzTargetMono() != null) {
                        isolated = scan.getPrecursor().getMzTargetMono();
                    } else {
                        throw new IllegalStateException("No isolated mz information found");
                    }

                    // ISOLATED mode uses the same preference as isolated. Any other mode prefers
                    // the monoisotopic target: for example, target 500.30 and mono 499.80 give
                    // precursor 499.80 but isolated 500.30.
                    if (precursorMassMode == PrecursorMassMode.ISOLATED) {
                        if (scan.getPrecursor().getMzTarget() != null) {
                            precursor = scan.getPrecursor().getMzTarget();
                        } else if (scan.getPrecursor().getMzTargetMono() != null) {
                            precursor = scan.getPrecursor().getMzTargetMono();
                        } else {
                            throw new IllegalStateException("No precursor mz information found");
                        }
                    } else {
                        if (scan.getPrecursor().getMzTargetMono() != null) {
                            precursor = scan.getPrecursor().getMzTargetMono();
                        } else if (scan.getPrecursor().getMzTarget() != null) {
                            precursor = scan.getPrecursor().getMzTarget();
                        } else {
                            throw new IllegalStateException("No precursor mz information found");
                        }
                    }
                }
                int peak_count = 0;
                // discard too large MS2 peaks
                double ms2_max_mz = 100000;
                // MS1 scans keep the 100000 cap. For other levels, the cap comes from the
                // precursor m/z, the scan charge (0 when unknown or in window mode) and maxCharge.
                if (scan.getMsLevel() != 1)
                    ms2_max_mz = SpectrumFileProcessor.chargeAdjustedMz(precursor, charge, maxCharge);
                float[] masses = new float[num_scan_peaks];
                float[] intensities = new float[masses.length];
                // Kept peaks are packed in order at the front of the arrays. The negated
                // comparisons also drop NaN values, since any comparison with NaN is false.
                // Example: five peaks, one with intensity 0 and one with m/z 5, give a peak_count
                // of 3.
                for (int i = 0; i < num_scan_peaks; i++) {
                    if (!(spec.getIntensities()[i] > 0.001)) {
                        continue;
                    }

                    if (!(spec.getMZs()[i] > 10)) {
                        continue;
                    }

                    if (!(spec.getMZs()[i] < ms2_max_mz)) {  // discard too large MS2 peak
                        continue;
                    }

                    masses[peak_count] = (float) spec.getMZs()[i];
                    intensities[peak_count] = (float) spec.getIntensities()[i];
                    peak_count++;
                }

                if (scan.getMsLevel() == 2 && peak_count < minPeakCount) { // filter out low peak count
                    continue;
                }

                // Only the first peak_count slots are filled, so the arrays are cut to that prefix
                // whenever a peak was dropped.
                if (peak_count < num_scan_peaks) {
                    masses = SpectrumFileProcessor.copyPrefix(masses, peak_count);
                    intensities = SpectrumFileProcessor.copyPrefix(intensities, peak_count);
                }

                // When the centroid flag is missing, a looksCentroided result of false on the
                // kept masses is treated as profile data, and the process ends.
                if (scan.getMsLevel() == 2 && !buildInfo.contentEquals("timstof") && scan.isCentroided() == null && !SpectrumFileProcessor.looksCentroided(masses)) {
                    System.err.println("\nThere are non-centroid MS2 spectra. Please prepare the spectral file with peak picking.");
                    System.exit(1);
                }

                // Window bounds stay 0 when absent, unless requireWindows is set. In that case the
                // thrown exception goes to the catch below, which reports it and ends the process,
                // as it does for any other error in this block.
                double iso_start = 0.0D;
                double iso_end = 0.0D;
                if (scan.getMsLevel() == 2) {
                    try {
                        if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
                            iso_start = scan.getPrecursor().getMzRangeStart();
                            iso_end = scan.getPrecursor().getMzRangeEnd();
                        } else {
                            if (requireWindows) {
                                throw new NullPointerException("Could not get isolation window info from scan " + scanNum + ".");
                            }
                        }
                    } catch (Exception e1) {
                        System.err.println("There is an error in extracting isolation windows: " + e1.getMessage());
                        System.exit(1);
                    }
                }

                // Only the first compensation voltage is used, rounded to the nearest integer, so
                // -45.6 becomes -46. Any exception, including one from a null list, leaves the
                // value at 0.
                int compensationVoltage = 0;

                try {
                    if (!scan.getCompensationVoltages().isEmpty()) {
                        compensationVoltage = (int) Math.round(scan.getCompensationVoltages().get(0));
                    }
                } catch (Exception e) {

                }

                // In window mode the precursor m/z is passed as 0, while isolated keeps the value
                // from the file.
                Spectrum3 spectrum = new Spectrum3(ms_file_name, scanNum, scan.getId(), parentScanNum, (byte) charge, scan.getMsLevel().byteValue(),
                        scanRetTime, isolated, requireWindows ? 0 : precursor, precursorIntensity, precursorIM, specific_at, Spectrum3.getFilterOrEmpty(scan), masses, intensities, iso_start, iso_end, compensationVoltage);

                if (scan.getMsLevel() == 1) {
                    ms1Scans.add(spectrum);
                } else {
                    spectra.add(spectrum);
                }
            }

            // The results array is replaced on each call and holds the scans in the order the
            // collection's map returned them.
            this.results = new Spectrum3[spectra.size()];
            spectra.toArray(this.results);
            if (ms1Scans != null) {
                ms1Scans.trimToSize();
            }

            // The collection is reset only after every kept spectrum has been copied into its own
            // arrays.
            scans.reset();
        }
    }
}
