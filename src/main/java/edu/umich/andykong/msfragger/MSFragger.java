/*
 * Dispatches the command line to one of four runs: a real-time search server, expect-score
 * generation from histogram files, a partial split-database search, or a full search. The process
 * then exits with 0, or with 1 after any exception. The public static flags are set before the
 * chosen run starts, so the other classes read them during it. A search takes its settings from a
 * params file or from --key value pairs, runs on one fixed thread pool, and can calibrate and then
 * search again.
 */
package edu.umich.andykong.msfragger;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.FragmentIndexBuilder2;
import unnamed.MassTemplateTable;
import unnamed.SearchParams;
import unnamed.SearchRunner;
import unnamed.SearchServer;
import unnamed.Spectrum3;
import unnamed.SpectrumCalibrator;
import unnamed.SpectrumFileProcessor;
import unnamed.SpectrumScorer;

/**
 * The program's start, and the run-wide switches that the other classes read.
 */
public final class MSFragger {
    /** Set for a split-database partial run; null in a normal run. */
    public static String partialIndex = null;
    /** Set while expect functions are generated from score-histogram files. */
    public static boolean generateExpectFlag = false;
    /** Set while the real-time search server runs. */
    public static boolean realTimeSearch = false;
    /** Set when an input carries ion mobility (.d files). */
    public static boolean searchFlag = false;

    private static final String USAGE = String.join("\n",
            "Usage:",
            "  java -jar peptide-search-1.0.jar <params file> [spectrum files...]",
            "  java -jar peptide-search-1.0.jar --<key> <value> ... [spectrum files...]",
            "  java -jar peptide-search-1.0.jar --partial <chunk> <params file> <spectrum files...>",
            "  java -jar peptide-search-1.0.jar --expect <output_report_topN> <track_zero_topN> <*_scores_histogram.tsv...>",
            "  java -jar peptide-search-1.0.jar --server <params file> <host> <port>");

    public static void main(String[] args) {
        // System and Java descriptions are printed first, before the arguments are even checked.
        System.out.println(MassTemplateTable.describeSystem());
        System.out.println(MassTemplateTable.describeJava());
        // The three special modes need at least four arguments; --partial 2 params.txt with no
        // spectrum file prints the usage and exits with 1.
        if (args.length == 0 || (args.length < 4 && (args[0].equals("--partial") || args[0].equals("--expect") || args[0].equals("--server")))) {
            System.err.println(USAGE);
            System.exit(1);
        }
        try {
            switch (args[0]) {
                case "--server": {
                    realTimeSearch = true;
                    SearchServer server = new SearchServer(new SearchParams(args[1], false), args[2], Integer.parseInt(args[3]));
                    server.start();
                    // Blocks the main thread until the server terminates, so exit(0) is reached
                    // only after it stops.
                    server.server.awaitTermination();
                    break;
                }
                case "--expect": {
                    generateExpectFlag = true;
                    // Built from the two topN arguments instead of a params file; every later
                    // argument is a histogram file, processed in order.
                    SearchParams config = new SearchParams(args[1], args[2]);
                    for (int i = 3; i < args.length; ++i) {
                        SpectrumScorer.writeExpectScores(Paths.get(args[i]), config);
                    }
                    break;
                }
                case "--partial":
                    partialIndex = args[1];
                    // Argument 1 is the chunk, argument 2 the params file, and the rest are
                    // spectrum files.
                    search(args[2], null, List.of(args).subList(3, args.length));
                    break;
                default:
                    if (args[0].startsWith("--")) {
                        List<String> files = new ArrayList<>();
                        // Each --key consumes the value after it, and anything else is a spectrum
                        // file: --threads 4 a.mzML b.mzML yields [a.mzML, b.mzML].
                        for (int i = 0; i < args.length; ++i) {
                            if (args[i].startsWith("--")) ++i;
                            else files.add(args[i]);
                        }
                        search(null, args, files);
                    } else {
                        search(args[0], null, List.of(args).subList(1, args.length));
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static SearchParams params(String file, String[] args, boolean noSplit) {
        return file != null ? new SearchParams(file, noSplit) : new SearchParams(args, noSplit);
    }

    /**
     * Searches the spectrum files with the settings from the params file or the --key value pairs.
     * With no spectrum files only the peptide index is built and saved. When calibrate_mass asks
     * for it, a closed search first feeds the mass calibration, and the calibrated spectra are
     * searched instead.
     */
    private static void search(String file, String[] args, List<String> spectra) throws Exception {
        // noSplit is false here; calibration builds its own settings with true.
        SearchParams config = params(file, args, false);
        // One pool serves index building, loading, calibration and search; the finally block shuts
        // it down on every path, the index-only early return included.
        ExecutorService pool = Executors.newFixedThreadPool(config.numThreads);
        try {
            if (spectra.isEmpty()) {
                new FragmentIndexBuilder2(config).buildIndex(pool, false);
                return;
            }
            ArrayList<SearchRunner.SpectrumFile> files = new ArrayList<>();
            for (String path : spectra) {
                File f = new File(path);
                if (!f.exists()) throw new IllegalArgumentException("No such spectrum file: " + path);
                // The type is the extension: run1.mzML gives mzML, and a name without a dot gives
                // an empty type.
                files.add(new SearchRunner.SpectrumFile(f, splitFileName(path, false)[1], 0, false, false));
                // The |= keeps the flag set once any input ends in .d, in any case.
                searchFlag |= f.getName().toLowerCase().endsWith(".d");
            }
            if (config.calibrateMass > 0) {
                // The calibrated files replace the original inputs for the main search.
                files = calibrate(pool, params(file, args, true), files);
            }
            // The instance is not kept; calibrate reads results straight after construction, so
            // construction runs the search.
            new SearchRunner(pool, config, files, false, false, false, true);
        } finally {
            pool.shutdown();
        }
    }

    /**
     * Runs the first, closed search, calibrates each file's spectra from its best matches, writes
     * the calibrated files and returns the .mzBIN_calibrated files to be searched.
     */
    private static ArrayList<SearchRunner.SpectrumFile> calibrate(ExecutorService pool, SearchParams config,
                                                                  ArrayList<SearchRunner.SpectrumFile> files) {
        // This first pass must finish before the loop, because each file's calibration reads
        // first.results.
        SearchRunner first = new SearchRunner(pool, config, files, true, false, true, true);
        ArrayList<SearchRunner.SpectrumFile> calibrated = new ArrayList<>();
        for (SearchRunner.SpectrumFile f : files) {
            // Each file is loaded again to get its scans and ms1Scans for the calibrator.
            SpectrumFileProcessor processor = new SpectrumFileProcessor(f, config, null, 0, true, true, true);
            processor.loadFile(pool, true);
            Map<Integer, Spectrum3> scans = new HashMap<>();
            for (Spectrum3 scan : processor.scans) {
                scan.filterPeaks(config, true);
                if (scan.peakMz != null) scans.put(scan.scanNum, scan);
            }
            // Matches from the first pass are selected by bare file stem: /data/run1.mzML selects
            // the row for run1.
            SpectrumCalibrator calibrator = new SpectrumCalibrator(pool, f.file.getAbsolutePath(), processor.ms1Scans, scans,
                    first.results.row(splitFileName(f.file.getName(), false)[0]),
                    config.getIonMasses(true), config.getIonMasses(false),
                    config.precursorTrueTolerance, config.fragmentMassTolerance, config.numThreads,
                    config.writeCalibratedMgf, config.writeMzbinAll, false, true,
                    config.deisotope > 0, false, config.deneutralloss);
            System.out.printf("%s: precursor error before calibration %.2f ppm (MAD %.2f), after %.2f ppm (MAD %.2f); "
                            + "fragment error before %.2f ppm (MAD %.2f), after %.2f ppm (MAD %.2f)%n", f.file.getName(),
                    calibrator.uncalibratedPrecursorMean, calibrator.uncalibratedPrecursorStd,
                    calibrator.precursorMean, calibrator.precursorStd,
                    calibrator.uncalibratedFragmentMean, calibrator.uncalibratedFragmentStd,
                    calibrator.fragmentMean, calibrator.fragmentStd);
            // The stem keeps its directory: /data/run1.mzML becomes /data/run1.mzBIN_calibrated,
            // and the charge and flags carry over.
            calibrated.add(new SearchRunner.SpectrumFile(new File(splitFileName(f.file.getAbsolutePath(), true)[0] + ".mzBIN_calibrated"),
                    "mzBIN_calibrated", f.charge, f.centroided, f.hasFragmentIndex));
        }
        return calibrated;
    }

    /**
     * Splits a path at the last '.' of its file name into {stem, extension without the dot}.
     * With keepDir the stem keeps the directory; otherwise it is the bare file name.
     */
    public static String[] splitFileName(String path, boolean keepDir) {
        String name = keepDir ? path : new File(path).getName();
        int dot = name.lastIndexOf('.');
        // A dot at or before the last separator, or no dot at all (-1), means no extension:
        // /data.dir/run with keepDir gives {/data.dir/run, ""}; both separators are checked.
        if (dot <= Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar))) {
            return new String[]{name, ""};
        }
        // Only the last dot splits: run1.tar.gz gives {run1.tar, gz}, and .hidden without keepDir
        // gives an empty stem.
        return new String[]{name.substring(0, dot), name.substring(dot + 1)};
    }

    /**
     * Replaces each .d input by the .mzBIN file that its first load wrote beside it, so that later
     * slices read the parsed spectra instead of the vendor files. The thread count and the flag are
     * not needed for this.
     */
    public static void useExistingMzBin(ArrayList<SearchRunner.SpectrumFile> files, int numThreads, boolean unused) {
        for (int i = 0; i < files.size(); ++i) {
            SearchRunner.SpectrumFile f = files.get(i);
            // Matches the type d in any case; every other file is left as it is.
            if (!f.type.equalsIgnoreCase("d")) {
                continue;
            }
            // The replacement is made by path alone, without checking that the file exists:
            // /data/run1.d becomes /data/run1.mzBIN.
            File mzBin = new File(splitFileName(f.file.getAbsolutePath(), true)[0] + ".mzBIN");
            files.set(i, new SearchRunner.SpectrumFile(mzBin, "mzBIN", f.charge, f.centroided, f.hasFragmentIndex));
        }
    }
}
