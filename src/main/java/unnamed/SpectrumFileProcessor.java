/*
 * Loads one spectrum file into memory, prepares its peaks, and later merges the per-slice search
 * results kept in temporary fragtmp files into final output. loadFile chooses a reader by file
 * suffix (MGF, mzXML/mzML/raw, mzBIN or a .d folder) and fills scans and an empty results array.
 * It then rejects duplicate scan numbers, sorts each scan's peaks by m/z, and may write
 * uncalibrated mzML/MGF and mzBIN_all copies, deisotope and remove neutral losses. For each index
 * slice, writeFragtmp stores the results between a hash header and a negated-hash trailer. search
 * checks every slice with isFragtmpValid, reads them back in slice order and merges scores,
 * histograms and match details, then either fills a shared best-match table or writes result
 * files, and finally deletes the fragtmp files.
 */
package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.Table;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.collections.api.tuple.primitive.LongObjectPair;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.msfiletoolbox.MsftbxInfo;

/**
 * Holds the state of one input file: the loaders replace scans, results and scanCount together,
 * and search rebuilds results from scanCount, which isFragtmpValid reads from a fragtmp header.
 */
public final class SpectrumFileProcessor {
    final SearchParams config;
    private final FragmentIndexBuilder database;
    final SearchRunner.SpectrumFile input;
    /**
     * Used only in the loading progress line printed for .d input.
     */
    private int fileIndex;

    /**
     * Number of MS2 scans; the loaders set it, and isFragtmpValid overwrites it with the count
     * stored in a fragtmp header, which search then uses to size results.
     */
    int scanCount;

    int[] scansStarted;
    public ArrayList<Spectrum3> scans;

    /**
     * One scorer slot per scan, in the same order as scans; the loaders leave it full of nulls and
     * search fills it with fresh scorers before merging slices.
     */
    SpectrumScorer[] results;

    /**
     * Stays null for MGF and .d input, and for mzML/mzXML/raw input when the loader returns no MS1
     * list; mzBIN input always gets an array, which is empty unless loadMs1 is set.
     */
    public Spectrum3[] ms1Scans;

    /**
     * Stays -1 unless deisotoping runs in loadFile, which stores the value returned by
     * PeakSearch.runParallel here.
     */
    float deisotopingTime = -1f;

    /**
     * Resolved through getDir each time a fragtmp path is built, not once at construction.
     */
    private final DirectoryProvider tempDir;
    /**
     * First element of splitFileName on the bare file name; it labels every loaded spectrum and is
     * the row key of the shared match table.
     */
    private final String baseName;
    /**
     * Decides in search between filling the shared best-match table and writing result files.
     */
    final boolean fillTable;
    private final boolean reportDecoy;

    /**
     * True only when the file name, extension included, ends in _calibrated, as with
     * .mzBIN_calibrated; such input skips mzBIN_all writing, deisotoping and neutral-loss removal
     * in loadFile.
     */
    private final boolean isCalibrated;
    /**
     * Turns on activation-type filtering of MS2 scans in the mzML/mzXML/raw loader and in
     * loadMzBin.
     */
    private final boolean filterActivation;

    public SpectrumFileProcessor(SearchRunner.SpectrumFile input, SearchParams cfg, FragmentIndexBuilder db, int idx, boolean fillTable, boolean reportDecoy, boolean activation) {
        this.input = input;
        fileIndex = idx;
        // partialIndex is checked before tempLocation, so when a partial index is set, a
        // configured tempLocation has no effect on where fragtmp files go.
        tempDir = MSFragger.partialIndex != null ?
                // relative to the working directory
                () -> Paths.get("") :
                // default is where the spectral file resides
                cfg.tempLocation.equals("") ?
                        () -> Paths.get(input.file.getAbsolutePath()).getParent() :
                        // configuration can override location
                        () -> Paths.get(cfg.tempLocation);
        this.config = cfg;
        this.database = db;
        baseName = MSFragger.splitFileName(input.file.getName(), false)[0];
        this.fillTable = fillTable;
        this.reportDecoy = reportDecoy;
        this.isCalibrated = input.file.getName().endsWith("_calibrated");
        this.filterActivation = activation;
    }

    /**
     * Must run before search, since it sets scans, results and scanCount. Any exception while
     * loading prints the path and stack trace and ends the process, so the only value ever
     * returned is true.
     */
    public final boolean loadFile(ExecutorService service, boolean loadMs1) {
        try {
            String name;
            // The lower-cased name chooses the reader; the mgf test has no leading dot, so any
            // name ending in those three letters is read as MGF.
            if ((name = input.file.getName().toLowerCase()).endsWith("mgf")) {
                if (config.activationFilters.size() > 0) {
                    System.out.println("WARNING: activation type filtering has not been implemented for timsTOF data. No filtering will be performed. Contact the developers if you need this feature.");
                }

                MgfReader reader = new MgfReader(input.file);
                reader.load();
                // MGF parsing uses at most four threads, whatever numThreads is.
                reader.parse(service, baseName, Math.min(4, config.numThreads), config.maxCharge);
                // Arrays.asList gives a fixed-size list, so it is copied into a new ArrayList;
                // otherwise removeIf on excluded scan ids below would throw.
                scans = new ArrayList<>(Arrays.asList(reader.spectra));
                results = new SpectrumScorer[scans.size()];
            } else if (name.endsWith(".mzxml") || name.endsWith(".mzml") || name.endsWith(".raw")) {
                // The last argument is true only when dataType is 1 or 2.
                ScanFileLoader loader = new ScanFileLoader(input.file,
                        loadMs1,
                        config.parsingTimeout,
                        config.minimumPeaks,
                        config.precursorMassModeSetting,
                        config.numThreads,
                        config.dataType == 1 || config.dataType == 2);
                loader.readScans(config.maxCharge, config.activationFilters, filterActivation);
                scans = new ArrayList<>(Arrays.asList(loader.results));
                results = new SpectrumScorer[scans.size()];
                scanCount = scans.size();
                ms1Scans = null;
                if (loader.ms1Scans != null) {
                    // The MS1 scans are sorted by Spectrum3's natural order before being kept.
                    ms1Scans = loader.ms1Scans.toArray(new Spectrum3[0]);
                    Arrays.parallelSort(ms1Scans);
                }
            } else if (name.endsWith(".mzbin") || name.endsWith(".mzbin_calibrated")) {
                loadMzBin(loadMs1);
            } else if (name.endsWith(".d")) {
                loadTimsTof(config.minimumPeaks, config.precursorMassModeSetting);
            } else {
                throw new Exception("Unsupported file format: " + input.file.getName());
            }

            // Removing excluded scans rebuilds results and scanCount so both still match the
            // shortened list.
            if (!config.excludedScanIds.isEmpty()) {
                scans.removeIf(s -> config.excludedScanIds.contains(s.specId));
                results = new SpectrumScorer[scans.size()];
                scanCount = scans.size();
            }

            // Scan numbers must be unique within a file; if the set of numbers is smaller than the
            // list, at least one number repeats and the process ends.
            Set<Integer> scanNumberSet = new HashSet<>(scans.size());
            for (Spectrum3 spec: scans) {
                scanNumberSet.add(spec.scanNum);
            }

            if (scanNumberSet.size() != scans.size()) {
                System.err.println("There are scans with duplicated scan numbers. Please double check " + input.file.getAbsolutePath());
                System.exit(1);
            }

            // make sure peaks are in order
            sortPeaksParallel(scans, service, config.numThreads);

            // Profile-mode .d or .raw input gets an uncalibrated mzML copy of the loaded scans,
            // plus an MGF copy when writeUncalibratedMgf is set. A failed write is only reported.
            // Setting centroided afterwards makes a later load of the same input skip this block.
            if ((input.type.equalsIgnoreCase("d") || input.type.equalsIgnoreCase("raw")) && !input.centroided) {
                try {
                    SpectrumCalibrator.writeMzml(
                            input.file.getAbsolutePath(),
                            baseName,
                            MSFragger.splitFileName(input.file.getAbsolutePath(), true)[0] + "_uncalibrated.mzML",
                            scans,
                            config.numThreads,
                            false,
                            false,
                            false,
                            false);
                    if (config.writeUncalibratedMgf)
                        SpectrumCalibrator.writeMgf(MSFragger.splitFileName(input.file.getAbsolutePath(), true)[0] + "_uncalibrated.mgf", scans);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                    System.err.println("Could not write " + MSFragger.splitFileName(input.file.getAbsolutePath(), true)[0] + "_uncalibrated.mzML or " +
                            MSFragger.splitFileName(input.file.getAbsolutePath(), true)[0] + "_uncalibrated.mgf. It will not affect MSFragger's result.");
                }
                input.centroided = true;
            }

            // The blocks below run only for input whose name does not end in _calibrated.
            if (!isCalibrated) {
                // mzBIN_all holds the MS2 scans plus any MS1 scans, sorted by the mzBIN spectra's
                // natural order. It is written only when calibrateMass is 0, writeMzbinAll is set
                // and hasFragmentIndex is still false; hasFragmentIndex is then set, so the same
                // input writes it once.
                if (config.calibrateMass == 0 && config.writeMzbinAll && !input.hasFragmentIndex) {
                    List<MZBINFile.MZBINSpectrum> out = scans.stream().map(Spectrum3::toMzBinSpectrum).collect(Collectors.toList());
                    if (ms1Scans != null) {
                        out.addAll(Arrays.stream(ms1Scans).map(Spectrum3::toMzBinSpectrum).collect(Collectors.toList()));
                    }
                    Collections.sort(out);
                    MZBINFile outfile = new MZBINFile(
                            MSFragger.splitFileName(input.file.getAbsolutePath(), true)[0] + ".mzBIN_all",
                            out,
                            MsftbxInfo.getVersion(),
                            Timsdata.getLoadedLibName());
                    outfile.writeMZBIN();
                    input.hasFragmentIndex = true;
                }

                if (config.deisotope > 0) {
                    // With fragmentMassUnits 1 the tolerance is used as is; otherwise it is passed
                    // through ceilToMilli. A fixed 100 is used when dataType is 0.
                    double fragmentMassTolerance = config.fragmentMassUnits == 1 ?
                            config.fragmentMassTolerance :
                            SearchParams.ceilToMilli(config.fragmentMassTolerance);
                    // The last argument is 3000 when dataType is above 0 and 1000 when it is 0.
                    // The two five-value float tables are passed unchanged, and the returned value
                    // becomes deisotopingTime.
                    deisotopingTime = PeakSearch.runParallel(service, config.numThreads, scans,
                            config.deisotope,
                            config.dataType > 0 ? (float) fragmentMassTolerance : 100f,
                            new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
                            new float[]{0.05f / 1000f, 0.1f / 1000f, 0.3f / 1000f, 0.6f / 1000f, 1.0f / 1000f},
                            config.maxCharge, (config.dataType > 0 ? 3000 : 1000));
                }

                // Neutral-loss removal uses half the fragment tolerance but never less than 0.005.
                // For example, a tolerance of 0.02 gives 0.01, while 0.004 gives 0.005; with
                // fragmentMassUnits 1 the tolerance first goes through milliToDouble.
                if (config.deneutralloss) {
                    double fragmentMassTolerance = config.fragmentMassUnits == 1 ?
                            SearchParams.milliToDouble(config.fragmentMassTolerance) :
                            config.fragmentMassTolerance;
                    // constructing the filter processes the scans
                    new PeakFilter(
                            service,
                            config.numThreads,
                            (float) Math.max(0.005, fragmentMassTolerance * 0.5),
                            scans);
                }
            }
        } catch (Exception e) {
            // Every load failure, an unsupported format included, ends the process here rather
            // than reaching the caller.
            System.err.println("\nCould not load file " + input.file.getAbsolutePath() + ". The file may be corrupted.");
            e.printStackTrace();
            System.exit(1);
        }
        return true;
    }

    /**
     * Subtracts the constant from the given m/z, multiplies by the charge and adds the constant
     * back. For example, 500.5 at charge 2 gives (500.5 - 1.0072764) * 2 + 1.0072764, about
     * 999.993. A charge of 0 is replaced by maxCharge first.
     */
    static double chargeAdjustedMz(double mass, byte inputCharge, byte maxCharge) {
        byte charge = inputCharge == 0 ? maxCharge : inputCharge; // charge == 0 from scanner means use maxCharge
        final double chargeZeroMass = 1.0072764158248901;
        return (mass - chargeZeroMass) * charge + chargeZeroMass;
    }

    /**
     * Each gap is (next - current) / next in ppm, so peaks at 500.0 and 500.1 give about 200 ppm;
     * peaks must be in ascending order for the gaps to be positive. With an even number of gaps
     * the upper middle value is taken, so for three peaks the larger of the two gaps is compared
     * with 100.
     */
    static boolean looksCentroided(float[] peakMz) {
        // centroided peaks lie apart: the median gap between neighbouring peaks is above 100 ppm
        if (peakMz.length > 1) {
            // compute the gaps
            int len = peakMz.length - 1;
            float[] gaps = new float[len];
            for (int j = 0; j < peakMz.length - 1; j++) {
                gaps[j] = (peakMz[j] - peakMz[j + 1]) * -1e6f / peakMz[j + 1];
            }
            Arrays.parallelSort(gaps);
            float median = gaps[gaps.length / 2];
            return median > 100f;
        }
        // Fewer than two peaks always count as centroided.
        return true;
    }

    /**
     * Copies the first {@code newLength} values of an array.
     *
     * @param original the array to be copied
     * @param newLength the number of leading values to copy
     * @return a new array holding the first newLength values of the original array
     */
    public static float[] copyPrefix(float[] original, int newLength) {
        // newLength must not exceed original.length, or arraycopy throws; a newLength of 0 gives
        // an empty array.
        float[] arr = new float[newLength];
        System.arraycopy(original, 0, arr, 0, newLength);
        return arr;
    }

    /**
     * Sort peaks in all scans in parallel.
     */
    @SneakyThrows
    public static void sortPeaksParallel(ArrayList<Spectrum3> scans, ExecutorService service, int numThreads) {
        // split the scans into chunks sorted in parallel
        int numChunks = Math.max(4, 64 / numThreads);

        // numChunks * numThreads tasks are submitted. For example, 8 threads give 8 * 8 = 64 tasks
        // and 32 threads give max(4, 2) * 32 = 128 tasks.
        List<Future<?>> jobs = new ArrayList<>(numChunks * numThreads);
        for (int c = 0; c < numChunks * numThreads; c++) {
            // Bounds are computed in long so size * c cannot overflow int. Each task's end equals
            // the next task's start, so the ranges cover every index exactly once; with fewer
            // scans than tasks, some ranges are empty.
            final int start = (int) ((long) scans.size() * c / (numChunks * numThreads));
            final int end = (int) ((long) scans.size() * (c + 1) / (numChunks * numThreads));
            jobs.add(service.submit(() -> {
                for (int i = start; i < end; i++) {
                    Spectrum3 spec;
                    // skip missing scans and scans without peaks
                    if ((spec = scans.get(i)) == null || spec.peakMz == null) continue;
                    // pack m/z and intensity into one long so sorting by m/z keeps the pairs together
                    long[] tmp = new long[spec.peakMz.length];
                    // For non-negative floats the raw bit patterns order like the values, so
                    // sorting the packed longs orders peaks by m/z, with ties broken by intensity.
                    // Unpacking then rewrites both arrays in place. peakIntensities must be at
                    // least as long as peakMz.
                    for (int j = 0; j < spec.peakMz.length; ++j)
                        tmp[j] = (long) Float.floatToRawIntBits(spec.peakMz[j]) << 32 |
                                Float.floatToRawIntBits(spec.peakIntensities[j]);
                    Arrays.sort(tmp);
                    for (int j = 0; j < tmp.length; ++j) {
                        spec.peakMz[j] = Float.intBitsToFloat((int) (tmp[j] >> 32));
                        spec.peakIntensities[j] = Float.intBitsToFloat((int) tmp[j]);
                    }
                }
            }));
        }
        // Waiting on every future makes the method return only after all ranges are sorted; a task
        // failure is rethrown from get, and SneakyThrows lets it propagate without a throws
        // clause.
        for (Future<?> f: jobs)
            f.get();
    }

    /**
     * Keeps MS2 spectra, dropping those whose activation type fails the filters when
     * filterActivation is set, and keeps MS1 spectra only when loadMs1 is true; every other MS
     * level is dropped.
     */
    @SneakyThrows
    private void loadMzBin(final boolean loadMs1) {
        scans = new ArrayList<>();
        final List<Spectrum3> ms1List = new ArrayList<>();

        MZBINFile file = new MZBINFile(config.numThreads, input.file,true);
        for (MZBINFile.MZBINSpectrum spec : file.specs) {
            if (spec.msLevel == 2) {
                // activationMethod is used directly as an index into ActivationType.valuesArray().
                if (filterActivation && !SearchParams.activationMatches(config.activationFilters, SearchParams.ActivationType.valuesArray()[spec.activationMethod], spec.msLevel)) {
                    continue;
                }
                scans.add(new Spectrum3(spec, baseName));
            } else if (loadMs1 && spec.msLevel == 1) {
                ms1List.add(new Spectrum3(spec, baseName));
            }
        }
        results = new SpectrumScorer[scans.size()];
        scanCount = scans.size();
        // When no MS1 spectra are kept, ms1Scans becomes an empty array rather than null.
        ms1Scans = ms1List.toArray(new Spectrum3[0]);
    }

    /**
     * Loads the Bruker timsTOF data from a ".d" folder and writes it as mzBIN.
     *
     * @param minimumPeaks minimum number of peaks a spectrum needs to be kept
     * @param precursorMassMode which precursor m/z is preferred as the precursor mass
     */
    @SneakyThrows
    private void loadTimsTof(final int minimumPeaks, final SearchParams.PrecursorMassMode precursorMassMode) {
        if (config.activationFilters.size() > 0) {
            System.out.println("WARNING: activation type filtering has not been implemented for timsTOF data. No filtering will be performed. Contact the developers if you need this feature.");
        }

        scans = new ArrayList<>();
        BrukerTdfFileBase dataset = new BrukerTdfFileBase(
                input.file.getAbsolutePath(),
                BrukerTdfFileBase.MS2_REPORTING.EACH_PASEF_WINDOW_AS_SEPARATE_SCAN,
                1);
        List<FrameInfo> frameInfos = dataset.readFrameInfos();

        int scanMode;
        // Only scan modes 8 and 10 are loaded. Any other result of detectScanMode, including -1
        // for an empty frame list (printed as NA), prints the mode and its label and ends the
        // process.
        if ((scanMode = detectScanMode(frameInfos)) != 8 && scanMode != 10) {
            String strMode;
            switch (scanMode) {
                case 0:
                    strMode = "MS";
                    break;
                case 1:
                    strMode = "AutoMSMS";
                    break;
                case 2:
                    strMode = "MRM";
                    break;
                case 3:
                    strMode = "in-source CID";
                    break;
                case 4:
                    strMode = "broadband CID";
                    break;
                case 8:
                    strMode = "PASEF";
                    break;
                case 9:
                    strMode = "DIA";
                    break;
                case 10:
                    strMode = "PRM";
                    break;
                case 20:
                    strMode = "Maldi";
                    break;
                default:
                    strMode = "NA";
                    break;
            }
            System.err.println("Does not support scan modes: " + scanMode + " (" + strMode + ") from " + input.file.getAbsolutePath());
            System.exit(1);
        }

        ArrayList<Spectrum3> specs = new ArrayList<>();

        int lastPercentage = 0;
        int loadedSpectraCounter = 0;
        int curSpecNum = 0;
        for (FrameInfo finfo : frameInfos) {
            // Progress counts frames, skipped ones included, and prints only when the whole
            // percentage rises. With 200 frames, 1% is printed when the third frame starts, since
            // 2 * 100 / 200 = 1.
            int curPer = loadedSpectraCounter * 100 / frameInfos.size();
            if (curPer > lastPercentage) {
                System.out.printf("\r\t%03d. %s loading %d%%", fileIndex, input.file.getName(), curPer);
                lastPercentage = curPer;
            }
            loadedSpectraCounter++;
            // Frames of any other scan mode are skipped, which is how a mixed-mode file is reduced
            // to the mode chosen above.
            if (finfo.getScanMode() != scanMode) continue;

            List<IScan> scanList = null;
            // Mode 8 reads only MS1 frames, through readRawSpectrum and readMs1AsPasef, and mode
            // 10 reads only MS2 frames; every other frame leaves scanList null and is skipped.
            if (scanMode == 8 && finfo.getMsLevel() == 1) {
                dataset.readRawSpectrum(finfo.getFrameId());
                scanList = dataset.readMs1AsPasef(finfo.getFrameId());
            } else if (scanMode == 10 && finfo.getMsLevel() == 2)
                scanList = dataset.readPrmCentroidedSpectrumForFrame(finfo.getFrameId());
            if (scanList == null || scanList.isEmpty()) continue;

            for (IScan scan : scanList) {
                // curSpecNum counts every returned scan, including ones later dropped for too few
                // peaks, so spectrum numbers stay unique but can have gaps.
                curSpecNum++;
                // Every scan returned by these readers must be MS2; anything else ends the
                // process.
                if (scan.getMsLevel() != 2) {
                    System.err.println("Something was wrong in reading " + input.file.toString());
                    System.exit(1);
                }
                // get charge
                byte charge;
                // Missing precursor fields fall back to defaults: charge 0 (later replaced by
                // maxCharge when limiting peaks), precursor intensity 0, ion mobility -1,
                // retention time 0 and parent scan 0.
                try {
                    charge = scan.getPrecursor().getCharge().byteValue();
                } catch (NullPointerException ex) {
                    charge = 0; // unknown charge
                }
                float[] mz, intens;
                ISpectrum spec = scan.fetchSpectrum();
                if (spec != null && spec.getMZs().length >= minimumPeaks) {
                    float precursorIntensity;
                    try {
                        precursorIntensity = scan.getPrecursor().getIntensity().floatValue();
                    } catch (NullPointerException e) {
                        precursorIntensity = 0f;
                    }

                    float im;
                    try {
                        im = scan.getIm().floatValue();
                    } catch (NullPointerException e) {
                        im = -1f;
                    }

                    float rt;
                    try {
                        rt = scan.getRt().floatValue();
                    } catch (NullPointerException e) {
                        rt = 0f;
                    }

                    int parentScanNum;
                    try {
                        parentScanNum = scan.getPrecursor().getParentScanNum();
                    } catch (NullPointerException e) {
                        parentScanNum = 0;
                    }

                    // The isolated m/z prefers getMzTarget and falls back to getMzTargetMono. With
                    // neither, an IllegalStateException leaves this method and ends the process
                    // through loadFile's handler.
                    double mzTarget;
                    if (scan.getPrecursor().getMzTarget() != null) {
                        mzTarget = scan.getPrecursor().getMzTarget();
                    } else if (scan.getPrecursor().getMzTargetMono() != null) {
                        mzTarget = scan.getPrecursor().getMzTargetMono();
                    } else {
                        throw new IllegalStateException("No isolated mz information found");
                    }


                    double massTarget;
                    // massTarget reads the same two fields, but ISOLATED prefers the isolated m/z
                    // while every other mode prefers the monoisotopic one.
                    switch (precursorMassMode) {
                        case ISOLATED:
                            if (scan.getPrecursor().getMzTarget() != null) {
                                massTarget = scan.getPrecursor().getMzTarget();
                            } else if (scan.getPrecursor().getMzTargetMono() != null) {
                                massTarget = scan.getPrecursor().getMzTargetMono();
                            } else {
                                throw new IllegalStateException("No precursor mz information found");
                            }
                            break;
                        default:
                            if (scan.getPrecursor().getMzTargetMono() != null) {
                                massTarget = scan.getPrecursor().getMzTargetMono();
                            } else if (scan.getPrecursor().getMzTarget() != null) {
                                massTarget = scan.getPrecursor().getMzTarget();
                            } else {
                                throw new IllegalStateException("No precursor mz information found");
                            }
                    }

                    // limit mass of frag peaks
                    int j = 0;

                    mz = new float[spec.getMZs().length];   // we make fixed-length arrays for copy quality
                    intens = new float[mz.length];          // so that we don't copy them again and again
                    // Kept peaks must have intensity above 0.001 and m/z between 10 and the
                    // charge-adjusted limit, both bounds exclusive. For example, massTarget 500.5
                    // at charge 2 keeps peaks below about 999.99; massTarget is cast to float
                    // first.
                    double massLimit = chargeAdjustedMz((float) massTarget, charge, config.maxCharge);
                    for (int i = 0; i < spec.getMZs().length; i++) {
                        // drop near-zero intensities, very low m/z and peaks above the precursor mass limit
                        if (spec.getIntensities()[i] > 0.001 && spec.getMZs()[i] > 10.0 && spec.getMZs()[i] < massLimit) {
                            mz[j] = (float) spec.getMZs()[i];
                            intens[j] = (float) spec.getIntensities()[i];
                            j++;
                        }
                    }
                    // minimumPeaks is applied twice: first to the raw peak count before filtering,
                    // then to the kept count j here.
                    if (j < minimumPeaks) continue;
                    // The arrays are shortened only when filtering dropped peaks; otherwise the
                    // full-length arrays are kept without a copy.
                    if (j < mz.length) {
                        mz = copyPrefix(mz, j);
                        intens = copyPrefix(intens, j);
                    }

                    // isolation range
                    double mzIsolatedStart = 0d;
                    double mzIsolatedEnd = 0d;

                    // The isolation window comes from the precursor's range start and end when
                    // both are set, otherwise from its single IsolationRange2D. More than one
                    // window ends the process. No window at all ends it only when dataType is
                    // above 1; otherwise both bounds stay 0.
                    if (scan.getMsLevel() == 2) {
                        try {
                            if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
                                mzIsolatedStart = scan.getPrecursor().getMzRangeStart();
                                mzIsolatedEnd = scan.getPrecursor().getMzRangeEnd();
                            } else if (scan.getPrecursor() != null && scan.getPrecursor().getIsolationRanges() != null && !scan.getPrecursor().getIsolationRanges().isEmpty()) {
                                if (scan.getPrecursor().getIsolationRanges().size() != 1) {
                                    throw new Exception("There are more than one isolation window from scan " + curSpecNum + ".");
                                } else {
                                    PrecursorInfo.IsolationRange2D isoRange = (PrecursorInfo.IsolationRange2D) scan.getPrecursor().getIsolationRanges().iterator().next();
                                    mzIsolatedStart = isoRange.mzLo;
                                    mzIsolatedEnd = isoRange.mzHi;
                                }
                            } else {
                                if (config.dataType > 1) {
                                    throw new NullPointerException("Could not get isolation window info from scan " + curSpecNum + ".");
                                }
                            }
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                            System.exit(1);
                        }
                    }


                    // add all of the calc and target masses

                    Spectrum3 spec3 = new Spectrum3(
                            baseName,
                            curSpecNum, // unique # of the spectrum
                            "" + curSpecNum,
                            parentScanNum,
                            charge,
                            scan.getMsLevel().byteValue(),
                            rt,
                            mzTarget,
                            massTarget,
                            precursorIntensity,
                            im, // ion mobility
                            Spectrum3.getActivationType(scan),
                            Spectrum3.getFilterOrEmpty(scan),
                            mz,
                            intens,
                            mzIsolatedStart,
                            mzIsolatedEnd,
                            0);
                    specs.add(spec3);
                }
            }
        }
        dataset.close();
        if (!specs.isEmpty()) {
            specs.trimToSize();
        }
        // write mzBIN
        List<MZBINFile.MZBINSpectrum> mzbins = new ArrayList<>(specs.size());
        // Every kept spectrum is converted in load order and written to a .mzBIN file named from
        // the input path.
        for (Spectrum3 spec3 : specs) {
            mzbins.add(spec3.toMzBinSpectrum());
        }

        MZBINFile outfile = new MZBINFile(MSFragger.splitFileName(input.file.getAbsolutePath(), true)[0] + ".mzBIN",
                mzbins,
                MsftbxInfo.getVersion(),
                Timsdata.getLoadedLibName());
        outfile.writeMZBIN();

        // scans, results and scanCount are set together at the end, so results has one slot per
        // kept spectrum.
        scans = specs;
        results = new SpectrumScorer[scans.size()];
        scanCount = scans.size();
    }

    /**
     * Returns the only scan mode present. With several modes it returns 8 when 8 appears without
     * 10, and 10 when 10 appears without 8; having both or neither ends the process. An empty
     * frame list returns -1.
     */
    public static int detectScanMode(List<FrameInfo> frameInfos) {
        final Set<Integer> scanModes = new HashSet<>();
        for (FrameInfo finfo : frameInfos) {
            scanModes.add(finfo.getScanMode());
        }

        if (scanModes.size() == 1) {
            return scanModes.iterator().next();
        } else if (scanModes.size() > 1) {
            if (scanModes.contains(8) && !scanModes.contains(10)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 8 (PASEF).");
                return 8;
            } else if (!scanModes.contains(8) && scanModes.contains(10)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 10 (PRM).");
                return 10;
            } else if (scanModes.contains(8) && scanModes.contains(10)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". MSFragger cannot process the data with both 8 (PASEF) and 10 (PRM).");
                System.exit(1);
            } else {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". None of them is 8 (PASEF) or 10 (PRM).");
                System.exit(1);
            }
        }
        return -1;
    }

    /**
     * Builds prefix.hash.slice.fragtmp under tempDir, where prefix is splitFileName(name,
     * true)[0]; for example, hash 42 and slice 3 give prefix.42.3.fragtmp. A different parameter
     * hash therefore never matches files written under another hash.
     */
    private static String fragtmpPath(Path tempDir, String name, int hash, int slice) {
        return tempDir.resolve(MSFragger.splitFileName(name, true)[0] + "." + hash + "." + slice + ".fragtmp").toString();
    }

    /**
     * Merges every slice's results for this file and then produces the output; every slice's
     * fragtmp file must be present and valid.
     */
    @SneakyThrows
    public final void search(ExecutorService service, Table<String, Integer, SearchRunner.PeptideMatch> table) {
        // The absolute value of paramsHashWithDb, the same value writeFragtmp and isFragtmpValid
        // use for file names, header and trailer.
        final int hash = Math.abs(config.paramsHashWithDb);
        final Path[] fragtmps = new Path[database.pieceCount];
        // The output base is outputPath joined with the file name when outputPath is set,
        // otherwise the input path; with a partial index it is just the file name, which Java
        // resolves against the working directory. Everything from the last dot on is then removed.
        String outBase = MSFragger.partialIndex == null ?
                (config.outputPath == null ?
                        input.file.getAbsolutePath() :
                        Paths.get(config.outputPath.toString(), input.file.toPath().getFileName().toString()).toString()) :
                input.file.toPath().getFileName().toString();
        outBase = outBase.substring(0, outBase.lastIndexOf("."));
        // get slices and sort
        List<String> corrupted = new ArrayList<>(1);
        // isFragtmpValid deletes each bad file it finds and overwrites scanCount from each valid
        // header, and that count sizes results below.
        for (int i = 0; i < fragtmps.length; i++) {
            if (!isFragtmpValid(i)) {
                corrupted.add(fragtmpPath(tempDir.getDir(), input.file.getName(), hash, i));
            } else {
                fragtmps[i] = Paths.get(fragtmpPath(tempDir.getDir(), input.file.getName(), hash, i));
            }
        }
        // If no slice is usable, nothing is merged and the method returns without output; if only
        // some are unusable, their paths are listed and the process ends.
        if (corrupted.size() == fragtmps.length) {
            return;
        }
        if (corrupted.size() > 0) {
            System.err.println("\nThere are corrupted fragtmp files:");
            for (String tmp : corrupted)
                System.err.println(tmp);
            System.exit(1);
        }

        // initialize
        results = new SpectrumScorer[scanCount];
        for (int i = 0; i < results.length; i++)
            results[i] = new SpectrumScorer(config);
        // read files
        for (int i = 0; i < fragtmps.length; i++) {
            // Uses a 1 MiB buffer. Header fields come in writeFragtmp's order: the hash (read and
            // ignored here, since isFragtmpValid checked it), the index length, the slice number
            // and the result count.
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    Files.newInputStream(fragtmps[i]), 1 << 20));
            in.readInt();
            if (in.readLong() != database.totalLength) {
                System.err.println("Invalid results file! Fragment index does not mismatch. Please delete all .fragtmp files.");
                System.exit(1);
            }
            int slice;
            if ((slice = in.readInt()) != i) {
                System.err.println("Mislabelled results file! " + slice + " results in file " + fragtmps[i].getFileName());
                System.exit(1);
            }
            if (in.readInt() != results.length) {
                System.err.printf(Locale.US, "The number of results in slice %d is different from the total number of the spectra.%n", i + 1);
                System.exit(1);
            }
            // Records are matched to results by position and read in the order writeFragtmp wrote
            // them, so every slice must list the spectra in the same order.
            for (SpectrumScorer res : results) {
                // charge holds the scan number left in this scorer by the previous slice; when
                // that value is positive, it must equal the number just read.
                int charge = res.scanNum;
                byte[] peptide = new byte[in.readInt()];
                in.readFully(peptide);
                res.nativeId = new String(peptide);
                byte[] spectrumId = new byte[in.readInt()];
                in.readFully(spectrumId);
                res.spectrumId = new String(spectrumId);
                res.retentionTime = in.readDouble();
                res.selectedMz = in.readFloat();
                res.precursorIntensity = in.readFloat();
                res.precursorIonMobility = in.readFloat();
                res.uncalibratedPrecursorMz = in.readFloat();
                res.compensationVoltage = in.readInt();
                // Skips the charge byte that writeFragtmp stores.
                in.readByte();
                res.scanNum = in.readInt();
                if (charge > 0 && charge != res.scanNum) {
                    System.err.printf(Locale.US, "The scan numbers are different (%d VS %d) between slice %d and the previous slices%n",
                            res.scanNum,
                            charge,
                            i + 1);
                    System.exit(1);
                }
                long score;
                // Top scores from all slices merge into a bounded set whose values[0] is treated
                // as the smallest kept score. Below capacity every score is added; after that, a
                // score replaces the minimum only if it is larger. With capacity 3 holding 5, 7
                // and 9, a 6 replaces 5 and a 4 is dropped.
                int count = in.readInt();
                for (int j = 0; j < count; j++) {
                    score = in.readLong();
                    if (res.topScores.size < res.topScores.capacity) {
                        res.topScores.add(score);
                    } else if (res.topScores.values[0] < score) {
                        res.topScores.removeMin();
                        res.topScores.add(score);
                    }
                }
                // The decoy block has no marker in the file, so it is read only when the fresh
                // scorer has decoyScores; this must agree with whether the writing scorer had
                // them, or later reads go out of step.
                if (res.decoyScores != null) {
                    count = in.readInt();
                    for (int j = 0; j < count; j++) {
                        score = in.readLong();
                        if (res.decoyScores.size < res.decoyScores.capacity) {
                            res.decoyScores.add(score);
                        } else if (res.decoyScores.values[0] < score) {
                            res.decoyScores.removeMin();
                            res.decoyScores.add(score);
                        }
                    }
                }
                int index, n;
                // The histogram is stored sparsely as (bin, count) pairs ending with -1, and
                // counts from every slice are added together.
                while ((index = in.readInt()) != -1) {
                    n = in.readInt();
                    res.histogram[index] += n;
                }
                // Match details exist only with localizeDeltaMass. The first non-empty slice map
                // is taken as it is, and later maps are merged with putAll, so a key seen again
                // takes the later slice's entry.
                if (config.localizeDeltaMass) {
                    LongObjectHashMap<SpectrumScorer.ScoreEntry> slicePsmMatches = readFragmentMap(in);
                    if (res.matchDetails == null || res.matchDetails.isEmpty()) {
                        res.matchDetails = slicePsmMatches;
                    } else {
                        res.matchDetails.putAll(slicePsmMatches);
                    }
                }
            }

            // The trailer must be -hash, so adding hash must give 0; any other value ends the
            // process.
            int val = in.readInt() + hash;
            if (val != 0) {
                System.err.println("The intermediate file " + fragtmps[i].toAbsolutePath() + " was corrupted.");
                System.exit(1);
            }
            in.close();
        }
        // fillTable keeps, per (baseName, res.scanNum) cell, only the match with the lowest expect
        // value below 10.
        if (fillTable) {
            for (SpectrumScorer res : results) {
                // Only scorers with at least one top score are rated. The best key is rebuilt into
                // a match, the scorer's regression is fitted, and the expect value of the match's
                // hyperscore decides whether it enters the table.
                if (res.topScores.size > 0) {
                    PeptideMatch psm = new PeptideMatch(
                            res.scanNum,
                            res.topScores.topKey(),
                            res.selectedMz,
                            res.uncalibratedPrecursorMz,
                            false,
                            config,
                            database,
                            res.matchDetails);
                    psm.computeMatch();
                    res.fitRegression();
                    float expectValue = res.expectValue(psm.hyperscore, (psm.packedInfo & 0xFFFFFF) > 0);
                    if (expectValue < 10) {
                        final String proteinName = database.index.fasta.proteinAt(psm.peptideStart);
                        // error is the measured neutral mass minus the indexed peptide mass plus
                        // hydrogenMass and ammoniaMass. The decoy flag passed below is null when
                        // no decoy prefix is set; otherwise it tells whether the protein name
                        // starts with that prefix.
                        final float peptideMass = database.index.masses[psm.index] + config.hydrogenMass + config.ammoniaMass;
                        final float error = psm.neutralMass - peptideMass;
                        final String peptide = psm.sequence;

                        // check if map has entry
                        // if it does, check if this scan is better
                        if (table.contains(baseName, res.scanNum)) {
                            // An existing cell is replaced only by a strictly lower expect value,
                            // so on a tie the match already in the table stays.
                            if (expectValue < table.get(baseName, res.scanNum).score) {
                                table.put(baseName, res.scanNum, new SearchRunner.PeptideMatch(
                                        baseName,
                                        res.scanNum,
                                        psm.charge,
                                        expectValue,
                                        peptide,
                                        psm.fragmentMasses,
                                        psm.nTermShift,
                                        psm.cTermShift,
                                        peptideMass,
                                        error,
                                        config.decoyPrefixValue == null ? null : proteinName.startsWith(config.decoyPrefixValue),
                                        reportDecoy));
                            }
                        } else {
                            table.put(baseName, res.scanNum, new SearchRunner.PeptideMatch(
                                    baseName,
                                    res.scanNum,
                                    psm.charge,
                                    expectValue,
                                    peptide,
                                    psm.fragmentMasses,
                                    psm.nTermShift,
                                    psm.cTermShift,
                                    peptideMass,
                                    error,
                                    config.decoyPrefixValue == null ? null : proteinName.startsWith(config.decoyPrefixValue),
                                    reportDecoy));
                        }
                    }
                }
            }
        } else {
            // With a partial index, the scores histogram is written and outputMaxExpect is set to
            // infinity on the shared config, so searchSpectra and the writers keep every result.
            if (MSFragger.partialIndex != null) {
                ResultWriter.writeScoreHistograms(results, Paths.get(outBase + "_scores_histogram.tsv"));
                config.outputMaxExpect = Double.POSITIVE_INFINITY;
            }
            // searchSpectra turns the merged scorers into the peptide hits that every writer below
            // uses.
            final ResultWriter.SearchResults searchResults = ResultWriter.searchSpectra(service, results, config, database);
            // dataType 0 writes each format whose name appears in outputFormat; any other dataType
            // goes through precursor matching instead.
            if (config.dataType == 0) {
                if (config.outputFormat.contains("pepxml"))
                    ResultWriter.writePepXml(this, new File(outBase + ".pepXML"), searchResults, config, database);
                if (config.outputFormat.contains("tsv"))
                    ResultWriter.writeTsv(this, new File(outBase + ".tsv"), searchResults, config, database);
                if (config.outputFormat.contains("pin"))
                    ResultWriter.writePin(service, outBase + ".pin", this, searchResults, config, database);
                if (config.outputFormat.contains("aux"))
                    ResultWriter.writeScanIndex(this.results, new File(outBase + ".auxscores"));
            } else {
                long time = System.currentTimeMillis();
                System.out.print("\t\tBuilding spectral index for the " + MSFragger.splitFileName(input.file.getAbsolutePath(), false)[1] + " file ");
                // The matcher is built from the input file and the merged results. dataType 1 then
                // runs scoreAndFilter and pickBestPerPrecursor, any other non-zero dataType runs
                // scoreSimple, and both paths then call rankAndTrim before writing.
                final PrecursorMatcher matcher = new PrecursorMatcher(service, input, config, results);
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - time) * 1e-3);
                if (config.dataType == 1) {
                    time = System.currentTimeMillis();
                    System.out.print("\t\tRescoring with peak tracing ");
                    matcher.scoreAndFilter(service, searchResults.peptideHits);
                    System.out.printf("%.1f s\n", (System.currentTimeMillis() - time) * 1e-3);

                    time = System.currentTimeMillis();
                    System.out.print("\t\tPicking top PSMs for each precursor ");
                    matcher.pickBestPerPrecursor(service, searchResults.peptideHits);
                    System.out.printf("%.1f s\n", (System.currentTimeMillis() - time) * 1e-3);
                } else {
                    time = System.currentTimeMillis();
                    System.out.print("\t\tTracing MS1 ");
                    matcher.scoreSimple(service, searchResults.peptideHits);
                    System.out.printf("%.1f s\n", (System.currentTimeMillis() - time) * 1e-3);
                }

                time = System.currentTimeMillis();
                System.out.print("\t\tRescoring ");
                matcher.rankAndTrim(service, searchResults.peptideHits);
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - time) * 1e-3);

                time = System.currentTimeMillis();
                System.out.print("\t\tWriting results ");
                // On this path only ranked pepXML, up to outputReportTopN, and pin are written,
                // and pin only when a decoy prefix is set.
                if (config.outputFormat.contains("pepxml")) {
                    ResultWriter.writePepXmlRanks(this, outBase, config.outputReportTopN, searchResults, config, database);
                }
                if (config.outputFormat.contains("pin")) {
                    if (config.decoyPrefixValue != null) {
                        ResultWriter.writeKlFeaturesPin(service, outBase + ".pin", this, searchResults, config, database, matcher.isolationHalfWidth);
                    } else {
                        System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
                    }
                }
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - time) * 1e-3);

            }
        }
        // The fragtmp files are deleted only after merging and writing finish; a failed delete is
        // reported and the loop goes on with the next file.
        for (Path tmp : fragtmps) {
            try {
                Files.delete(tmp);
            } catch (Exception e) {
                System.err.println("There was an error in delete file " + tmp);
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Checks one slice's fragtmp file and deletes it when invalid; as a side effect, it sets
     * scanCount from the file's header, even when the file then fails the checks. A missing file
     * returns false and nothing is deleted.
     */
    @SneakyThrows
    public final boolean isFragtmpValid(int slice) {
        boolean valid = true;
        final int hash = Math.abs(config.paramsHashWithDb);
        Path path;
        if (Files.exists((path = Paths.get(fragtmpPath(tempDir.getDir(), input.file.getName(), hash, slice))))) {
            FileInputStream fs = null;
            DataInputStream dis = null;
            DataInputStream end = null;
            try {
                fs = new FileInputStream(path.toFile());
                dis = new DataInputStream(new BufferedInputStream(fs));
                int storedHash = dis.readInt();
                long length = dis.readLong();
                int idx = dis.readInt();
                if (idx != slice)
                    storedHash = -1;
                scanCount = dis.readInt();
                // The trailer is read by moving the shared channel to four bytes before the end
                // and reading fs directly, because dis's buffer has already consumed bytes past
                // the header. A file too short for the header or trailer throws, lands in the
                // catch and is deleted.
                fs.getChannel().position(Files.size(path) - 4);
                end = new DataInputStream(fs);
                int eofmarker = end.readInt();
                end.close();
                dis.close();
                fs.close();
                // A file is valid only if its header hash matches, its trailer equals the negated
                // hash, its total length matches this database, and its slice number matches (a
                // wrong slice forces storedHash to -1). Failing files are deleted, so the next run
                // redoes that slice.
                if (storedHash != hash || eofmarker != -hash || length != database.totalLength) {
                    valid = false;
                    Files.delete(path);
                }
            } catch (Exception e) {
                if (end != null)
                    end.close();
                if (dis != null)
                    dis.close();
                if (fs != null)
                    fs.close();

                valid = false;

                // delete invalid file if encountered
                Files.deleteIfExists(path);
            }
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Layout per map: the entry count, then for each entry the long key, the matched-array length,
     * its booleans and five floats; readFragmentMap must read in exactly this order.
     */
    @SneakyThrows
    private static void writeFragmentMap(LongObjectHashMap<SpectrumScorer.ScoreEntry> map, DataOutputStream out) {
        out.writeInt(map.size());
        for (LongObjectPair<SpectrumScorer.ScoreEntry> pair : map.keyValuesView()) {
            out.writeLong(pair.getOne());
            SpectrumScorer.ScoreEntry score = pair.getTwo();
            out.writeInt(score.matched.length);
            for (boolean b : score.matched)
                out.writeBoolean(b);
            out.writeFloat(score.lowScore);
            out.writeFloat(score.scoreWithoutDeltaMass);
            out.writeFloat(score.bestScoreWithDeltaMass);
            out.writeFloat(score.secondBestScoreWithDeltaMass);
            out.writeFloat(score.modMass);
        }
    }

    @SneakyThrows
    private static LongObjectHashMap<SpectrumScorer.ScoreEntry> readFragmentMap(DataInput in) {
        int entryCount = in.readInt();
        // The map is presized to the stored entry count.
        LongObjectHashMap<SpectrumScorer.ScoreEntry> map = new LongObjectHashMap<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            long key = in.readLong();
            boolean[] matched = new boolean[in.readInt()];
            for (int j = 0; j < matched.length; j++)
                matched[j] = in.readBoolean();
            // The five floats are passed in the order they were written: lowScore,
            // scoreWithoutDeltaMass, bestScoreWithDeltaMass, secondBestScoreWithDeltaMass, modMass.
            map.put(key, new SpectrumScorer.ScoreEntry(matched,
                    in.readFloat(),
                    in.readFloat(),
                    in.readFloat(),
                    in.readFloat(),
                    in.readFloat()));
        }
        return map;
    }

    /**
     * Writes the results of one index slice to its fragtmp file.
     */
    @SneakyThrows
    public final void writeFragtmp(int slice) {
        // Layout: int hash, long index length, int slice, int result count, one record per result,
        // then int -hash. search and isFragtmpValid read exactly this layout.
        final int hash = Math.abs(config.paramsHashWithDb);
        final Path path;
        Files.createDirectories((path = Paths.get(fragtmpPath(tempDir.getDir(), input.file.getName(), hash, slice))).toAbsolutePath().getParent());
        BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(path), 1 << 24); // 16 MB buffer
        DataOutputStream out = new DataOutputStream(bos);
        out.writeInt(hash);
        out.writeLong(database.totalLength);
        out.writeInt(slice);
        out.writeInt(results.length);
        // A PeptideMatch is built from each result's top key only to get the charge byte written
        // below, so results must hold a scorer for every spectrum.
        for (SpectrumScorer res : results) {
            PeptideMatch psm = new PeptideMatch(
                    res.scanNum,
                    res.topScores.topKey(),
                    res.selectedMz,
                    res.uncalibratedPrecursorMz,
                    false,
                    config,
                    database,
                    res.matchDetails);
            // Each string is written as a length prefix followed by its US-ASCII bytes, and the
            // reader allocates exactly that many bytes.
            out.writeInt(res.nativeId.length());
            out.write(res.nativeId.getBytes(StandardCharsets.US_ASCII));
            out.writeInt(res.spectrumId.length());
            out.write(res.spectrumId.getBytes(StandardCharsets.US_ASCII));
            out.writeDouble(res.retentionTime);
            out.writeFloat(res.selectedMz);
            out.writeFloat(res.precursorIntensity);
            out.writeFloat(res.precursorIonMobility);
            out.writeFloat(res.uncalibratedPrecursorMz);
            out.writeInt(res.compensationVoltage);
            out.writeByte(psm.charge);
            out.writeInt(res.scanNum);

            // Top scores are written in their internal array order, and search re-adds them one by
            // one into a fresh bounded set.
            out.writeInt(res.topScores.size);
            for (int i = 0; i < res.topScores.size; i++) {
                out.writeLong(res.topScores.values[i]);
            }
            if (res.decoyScores != null) {
                out.writeInt(res.decoyScores.size);
                for (int i = 0; i < res.decoyScores.size; i++) {
                    out.writeLong(res.decoyScores.values[i]);
                }
            }
            // Only bins with a positive count are written, each as index then count, and -1 closes
            // the list. For example, bins {0, 3, 0, 2} are written as 1, 3, 3, 2, -1.
            for (int i = 0; i < res.histogram.length; i++) {
                if (res.histogram[i] > 0) {
                    out.writeInt(i);
                    out.writeInt(res.histogram[i]);
                }
            }
            out.writeInt(-1);

            if (config.localizeDeltaMass) {
                writeFragmentMap(res.matchDetails, out);
            }
        }
        // The negated hash is the trailer that isFragtmpValid and search require before they
        // accept the file.
        out.writeInt(-hash);
        out.close();
    }

    /**
     * Filters the spectrum's peaks first, then adds shifted ions using hydrogenMass when
     * addTopNComplementary is positive. The standard search runs only when the labile mode is OFF;
     * every other labile mode uses searchGlycan.
     */
    public static SpectrumScorer scoreScan(SearchParams config, SpectrumMatcher matcher, Spectrum3 spec) {
        spec.filterPeaks(config, false);
        if (config.addTopNComplementary > 0) {
            spec.addShiftedIons(config.addTopNComplementary, config.hydrogenMass);
        }
        if (config.labileSearchMode == SearchParams.LabileSearchMode.OFF) {
            return matcher.searchStandard(spec);
        } else {
            return matcher.searchGlycan(spec);
        }
    }
}
