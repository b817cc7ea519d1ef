/*
 * Builds the inputs and the runner for end-to-end tests that start the program as a separate
 * process: a FASTA of PROTEINS with reversed decoys, a params file that points at it, and
 * synthetic spectra of PEPTIDES as MGF, DDA mzML or DIA mzML. Spec derives each peptide's
 * precursor m/z and its singly charged b and y ions from residue() and neutralMass(). spectra()
 * makes one Spec per peptide, as scans 1 to 7 at charge 2. The mzML writers append every spectrum
 * to one StringBuilder through spectrum() and array(), link each MS2 scan to its MS1 scan with
 * precursor(), and hand the text to mzmlFile() once the total count is known. params() writes
 * db.fasta itself, so a test needs only params(), a spectrum file, and runMain() or assertRuns().
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Test data: a small FASTA with reversed decoys, and MGF / mzML files of synthetic spectra made
 * from its tryptic peptides' b and y ions.
 */
public final class SyntheticData {
    /**
     * Mass of a proton in Da; every singly charged fragment adds one, and a precursor of charge z
     * adds z of them.
     */
    public static final double PROTON = 1.007276;
    public static final double H2O = 18.010565;

    /**
     * Target sequences; fasta() writes them in this order as sp| entries and then again, reversed,
     * as rev_sp| decoys.
     */
    public static final String[] PROTEINS = {
            "MEISADWNDHQKFADIIDFDNIAWKSSQAQQIAFKWEGIENDQGNWSKQQSFHDNTKAQFLSNIVHLQYRGFVETVFDQGRTLGQDDNIEVR",
            "MYLIASDVNQRTHQLQVLDWDRTSDATTGSQSWRTIYSHALHEQKAFVGETFIIYWRELINGYEWRNGTIHSYIFEDEEFKLWQEGGAER",
            "MHQQHETWNQSSTKYWVWSVNIIIIKSIAFDFLEDHQKAQENDHQAKFQIESGHQHLDDWLRLGDEDTHTGLWKAFNHETNYAVNGKWGNHYEHVFNNVNR",
            "MFQVVVWFVFWITVKNLHTAAVGLRTQHLVYTHHKDFLFHFLQYKYSHVSDWSDYIKYEIVSHDVTILRDTEEEAEQYLVSERYHENNEAAVTSDNK",
    };
    /** Tryptic peptides of PROTEINS that the tests search for. */
    public static final String[] PEPTIDES = {
            "SSQAQQIAFK", "THQLQVLDWDR", "TSDATTGSQSWR", "YWVWSVNIIIIK", "SIAFDFLEDHQK", "NLHTAAVGLR", "TQHLVYTHHK",
    };

    /**
     * Runs the program's main() in its own JVM (it ends with System.exit) in dir and returns its
     * exit status; its output goes to dir/out.log.
     */
    public static int runMain(Path dir, String... args) throws IOException, InterruptedException {
        return runMain(dir, List.of(), args);
    }

    /** As runMain(dir, args), with options for the child JVM (e.g. "-Xmx8g"). */
    public static int runMain(Path dir, List<String> jvmOptions, String... args) throws IOException, InterruptedException {
        // Uses the java executable and the class path of the running test JVM, so the child loads
        // the same compiled classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "edu.umich.andykong.msfragger.MSFragger"));
        command.addAll(List.of(args));
        // Output is appended, not truncated, so several runs in one dir accumulate in out.log, and
        // assertRuns then reports all of them.
        File log = dir.resolve("out.log").toFile();
        // stderr is merged into stdout so both reach the log; the working directory is dir, and
        // waitFor blocks until the child ends and returns its exit status.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start().waitFor();
    }

    /** Runs main() as runMain(dir, args) does, and fails with its output unless it exits with 0. */
    public static void assertRuns(Path dir, String... args) throws IOException, InterruptedException {
        assertEquals(0, runMain(dir, args), Files.readString(dir.resolve("out.log")));
    }

    public static double residue(char c) {
        switch (c) {
            case 'G': return 57.02146;
            case 'A': return 71.03711;
            case 'S': return 87.03203;
            case 'P': return 97.05276;
            case 'V': return 99.06841;
            case 'T': return 101.04768;
            case 'C': return 103.00919 + 57.021464;
            case 'L': case 'I': return 113.08406;
            case 'N': return 114.04293;
            case 'D': return 115.02694;
            case 'Q': return 128.05858;
            case 'K': return 128.09496;
            case 'E': return 129.04259;
            case 'M': return 131.04049;
            case 'H': return 137.05891;
            case 'F': return 147.06841;
            case 'R': return 156.10111;
            case 'Y': return 163.06333;
            case 'W': return 186.07931;
            default: throw new IllegalArgumentException("residue " + c);
        }
    }

    /**
     * Residue sum plus one water; e.g. "GA" gives 18.010565 + 57.02146 + 71.03711 = 146.069135.
     */
    public static double neutralMass(String peptide) {
        double m = H2O;
        for (char c : peptide.toCharArray()) m += residue(c);
        return m;
    }

    /** A synthetic MS2 spectrum: singly charged b and y ions, the y ions carrying the shift. */
    public static final class Spec {
        public final int scan;
        public final String peptide;
        public final double precursorMz;
        public final int charge;
        public final double[] mz;
        public final double[] intensity;

        /**
         * The shift is added to the precursor mass and to every y ion, but never to b ions.
         */
        public Spec(int scan, String peptide, double shift, int charge) {
            this.scan = scan;
            this.peptide = peptide;
            this.charge = charge;
            // E.g. "GA" with shift 0 and charge 2 gives (146.069135 + 2 * 1.007276) / 2 =
            // 74.0418435.
            this.precursorMz = (neutralMass(peptide) + shift + charge * PROTON) / charge;
            // A peptide of length L has L - 1 cleavage sites, each giving one b and one y ion. So
            // the arrays hold 2(L - 1) peaks: the b ions first in rising m/z, then the matching y
            // ions from the longest to the shortest.
            int n = peptide.length() - 1;
            mz = new double[2 * n];
            intensity = new double[2 * n];
            double b = PROTON;
            for (int i = 0; i < n; ++i) {
                b += residue(peptide.charAt(i));
                mz[i] = b;
                intensity[i] = 100 + 10 * i;
                // The y ion is the complement of b: the whole mass minus the prefix residues, plus
                // one proton. For "GA", b1 = 1.007276 + 57.02146 = 58.028736 and y1 = 146.069135 +
                // 1.007276 - 57.02146 = 90.054951.
                mz[n + i] = neutralMass(peptide) + shift + PROTON - (b - PROTON);
                intensity[n + i] = 300 - 10 * i;
            }
        }
    }

    /**
     * Peptide i becomes scan i + 1 at charge 2; only the first one gets shiftOfFirst, and the rest
     * are unshifted.
     */
    public static List<Spec> spectra(double shiftOfFirst) {
        List<Spec> specs = new ArrayList<>();
        for (int i = 0; i < PEPTIDES.length; ++i) {
            specs.add(new Spec(i + 1, PEPTIDES[i], i == 0 ? shiftOfFirst : 0, 2));
        }
        return specs;
    }

    public static Path fasta(Path dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PROTEINS.length; ++i) {
            // Headers read e.g. ">sp|P00000|PROT0 protein 0". The decoy loop uses the same
            // accession behind rev_, which matches decoy_prefix in params().
            sb.append(">sp|P0000").append(i).append("|PROT").append(i).append(" protein ").append(i).append('\n')
                    .append(PROTEINS[i]).append('\n');
        }
        for (int i = 0; i < PROTEINS.length; ++i) {
            sb.append(">rev_sp|P0000").append(i).append("|PROT").append(i).append(" decoy\n")
                    .append(new StringBuilder(PROTEINS[i]).reverse()).append('\n');
        }
        // Overwrites db.fasta in dir and returns its path.
        return Files.writeString(dir.resolve("db.fasta"), sb.toString());
    }

    /** A params file for a closed search of db.fasta in dir, with extra "key = value" lines. */
    public static Path params(Path dir, String... extra) throws IOException {
        // database_name is the path that fasta() returns, so db.fasta is rewritten on every call,
        // and the path is absolute only when dir is.
        List<String> lines = new ArrayList<>(List.of(
                "database_name = " + fasta(dir),
                "num_threads = 2",
                "precursor_mass_lower = -20",
                "precursor_mass_upper = 20",
                "precursor_mass_units = 1",
                "fragment_mass_tolerance = 20",
                "fragment_mass_units = 1",
                "calibrate_mass = 0",
                "decoy_prefix = rev_",
                "output_format = pepxml_tsv_pin",
                "minimum_peaks = 5"));
        // Extra lines come after the defaults. A repeated key appears in the file twice, and which
        // one counts is left to the program's parser.
        lines.addAll(List.of(extra));
        return Files.write(dir.resolve("search.params"), lines);
    }

    public static Path mgf(Path file, List<Spec> specs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Spec s : specs) {
            // Writes one BEGIN/END IONS block per spec, with RTINSECONDS = 60 * scan (e.g. scan 3
            // at 180 s). Locale.ROOT keeps '.' as the decimal separator; under a locale such as
            // German, %.5f would write a comma.
            sb.append(String.format(Locale.ROOT, "BEGIN IONS\nTITLE=spec.%d.%d.%d\nSCANS=%d\nRTINSECONDS=%d\nPEPMASS=%.5f 10000\nCHARGE=%d+\n",
                    s.scan, s.scan, s.charge, s.scan, 60 * s.scan, s.precursorMz, s.charge));
            for (int i = 0; i < s.mz.length; ++i) {
                sb.append(String.format(Locale.ROOT, "%.5f %.1f\n", s.mz[i], s.intensity[i]));
            }
            sb.append("END IONS\n");
        }
        return Files.writeString(file, sb.toString());
    }

    /**
     * mzML with, before each MS2 scan, an MS1 scan that holds the isotope peaks of its precursor and,
     * weaker, of the neighbouring scans' precursors (each elutes over five MS1 scans). The precursor
     * m/z (in MS1 and MS2) and the fragment m/z are moved by ppmOffset.
     */
    public static Path mzml(Path file, List<Spec> specs, double ppmOffset, double isolationHalfWidth) throws IOException {
        // E.g. ppmOffset 10 gives f = 1.00001, which moves m/z 500 to 500.005.
        double f = 1 + ppmOffset * 1e-6;
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Spec s : specs) {
            double mz = s.precursorMz * f;
            double rt = s.scan;
            // Two peaks that belong to no peptide, 30.5 below and 40.25 above the precursor.
            List<double[]> ms1 = new ArrayList<>(List.of(new double[]{mz - 30.5, 500}, new double[]{mz + 40.25, 700}));
            for (Spec t : specs) {
                // w = exp(-0.7 d^2) over the scan distance d is 1 at d = 0, 0.497 at 1, 0.061 at 2
                // and 0.0018 at 3, so the 0.05 cutoff keeps d from -2 to 2, the five scans.
                // Isotope k sits k * 1.0033548 / z above the monoisotopic peak, with base
                // intensities 100000, 60000 and 20000.
                double w = Math.exp(-0.7 * (t.scan - s.scan) * (t.scan - s.scan));
                for (int k = 0; k < 3 && w > 0.05; ++k) ms1.add(new double[]{t.precursorMz * f + k * 1.0033548 / t.charge, w * new double[]{100000, 60000, 20000}[k]});
            }
            // The MS1 scan of spec s is 2 * scan - 1 and its MS2 scan is 2 * scan, both at rt =
            // scan minutes (the MS2 0.01 later). index counts spectra from 0 for the index
            // attribute.
            spectrum(sb, index++, 2 * s.scan - 1, 1, rt, null, ms1);
            double[] fragments = new double[s.mz.length];
            for (int i = 0; i < fragments.length; ++i) fragments[i] = s.mz[i] * f;
            String selectedIon = String.format(Locale.ROOT,
                    "<selectedIonList count=\"1\"><selectedIon><cvParam accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"%.6f\"/>"
                            + "<cvParam accession=\"MS:1000041\" name=\"charge state\" value=\"%d\"/>"
                            + "<cvParam accession=\"MS:1000042\" name=\"peak intensity\" value=\"100000\"/></selectedIon></selectedIonList>",
                    mz, s.charge);
            // The MS2 scan points back to its MS1 scan and isolates the shifted precursor, with
            // isolationHalfWidth on each side.
            spectrum(sb, index++, 2 * s.scan, 2, rt + 0.01, precursor(2 * s.scan - 1, mz, isolationHalfWidth, selectedIon), fragments, s.intensity);
        }
        // index now equals 2 * specs.size(), the count the spectrumList needs.
        return mzmlFile(file, index, sb);
    }

    /**
     * DIA mzML: cycles (0.05 min apart) of one MS1 scan and one MS2 scan for each 25 m/z window
     * from 500 that holds a precursor. Peptide i elutes as a Gaussian (sigma 0.1 min) at
     * 0.5 + 0.1 * i min, its isotope peaks in MS1 and its fragments in its window's MS2 scans
     * (window w is scanned 0.001 * w min after the MS1 scan).
     */
    public static Path diaMzml(Path file, List<Spec> specs, int cycles) throws IOException {
        // The TreeSet keeps each window once and in ascending order, which is the MS2 order in
        // every cycle.
        TreeSet<Integer> windows = new TreeSet<>();
        // The window of m/z x is (int) ((x - 500) / 25); e.g. 612.3 gives 4, the window from 600
        // to 625 with target 512.5 + 25 * 4 = 612.5. The cast truncates toward zero, so 490 also
        // gives 0.
        for (Spec s : specs) windows.add((int) ((s.precursorMz - 500) / 25));
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (int c = 0; c < cycles; ++c) {
            double rt = 0.05 * c;
            List<double[]> ms1 = new ArrayList<>();
            for (int i = 0; i < specs.size(); ++i) {
                Spec s = specs.get(i);
                // A Gaussian peaking at 1 at 0.5 + 0.1 i with sigma 0.1; e.g. at rt 0.5, peptide 2
                // has exp(-0.5 * 2^2) = 0.135. Peaks are dropped at 0.01 or below, which is about
                // 0.3 min from the apex.
                double elution = Math.exp(-0.5 * Math.pow((rt - 0.5 - 0.1 * i) / 0.1, 2));
                for (int k = 0; k < 3 && elution > 0.01; ++k) ms1.add(new double[]{s.precursorMz + k * 1.0033548 / s.charge, 1e5 * elution * new double[]{1, 0.6, 0.2}[k]});
            }
            // Scan numbers run 1, 2, ... over all spectra, so with W windows the MS1 scan of cycle
            // c is scan c * (W + 1) + 1, and its W MS2 scans follow it.
            int ms1Scan = index + 1;
            spectrum(sb, index++, ms1Scan, 1, rt, null, ms1);
            for (int w : windows) {
                List<double[]> peaks = new ArrayList<>();
                for (int i = 0; i < specs.size(); ++i) {
                    Spec s = specs.get(i);
                    if ((int) ((s.precursorMz - 500) / 25) != w) continue;
                    // Elution is taken at the window's own scan time, 0.001 * w after the MS1
                    // scan, so fragments follow the same curve as their precursor.
                    double elution = Math.exp(-0.5 * Math.pow((rt + 0.001 * w - 0.5 - 0.1 * i) / 0.1, 2));
                    for (int k = 0; k < s.mz.length && elution > 0.01; ++k) peaks.add(new double[]{s.mz[k], s.intensity[k] * elution});
                }
                // A window with no eluting peptide still gets a scan, with an empty peak list and
                // defaultArrayLength 0. No selected ion is written, only the 25-wide isolation
                // window.
                spectrum(sb, index, index + 1, 2, rt + 0.001 * w, precursor(ms1Scan, 512.5 + 25 * w, 12.5, ""), peaks);
                ++index;
            }
        }
        return mzmlFile(file, index, sb);
    }

    /**
     * count must equal the number of spectra appended; callers pass their final index.
     */
    private static Path mzmlFile(Path file, int count, StringBuilder spectra) throws IOException {
        return Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">\n<run id=\"run\">\n<spectrumList count=\""
                + count + "\">\n" + spectra + "</spectrumList>\n</run>\n</mzML>\n");
    }

    /**
     * The spectrumRef "scan=N" matches the id "scan=N" that spectrum() gives scan N. The window is
     * symmetric, and selectedIon, which may be empty, goes between the window and the activation.
     */
    private static String precursor(int parentScan, double target, double halfWidth, String selectedIon) {
        return String.format(Locale.ROOT,
                "<precursorList count=\"1\"><precursor spectrumRef=\"scan=%d\"><isolationWindow>"
                        + "<cvParam accession=\"MS:1000827\" name=\"isolation window target m/z\" value=\"%.6f\"/>"
                        + "<cvParam accession=\"MS:1000828\" name=\"isolation window lower offset\" value=\"%.3f\"/>"
                        + "<cvParam accession=\"MS:1000829\" name=\"isolation window upper offset\" value=\"%.3f\"/></isolationWindow>%s"
                        + "<activation><cvParam accession=\"MS:1000422\" name=\"beam-type collision-induced dissociation\" value=\"\"/></activation>"
                        + "</precursor></precursorList>\n",
                parentScan, target, halfWidth, halfWidth, selectedIon);
    }

    /** A spectrum from unsorted (m/z, intensity) pairs. */
    private static void spectrum(StringBuilder sb, int index, int scan, int level, double rt, String precursor, List<double[]> peaks) {
        // Sorts the caller's list in place by m/z before splitting it into the two parallel
        // arrays.
        peaks.sort((a, b) -> Double.compare(a[0], b[0]));
        spectrum(sb, index, scan, level, rt, precursor, peaks.stream().mapToDouble(p -> p[0]).toArray(), peaks.stream().mapToDouble(p -> p[1]).toArray());
    }

    private static void spectrum(StringBuilder sb, int index, int scan, int level, double rt, String precursor, double[] mz, double[] intensity) {
        // defaultArrayLength comes from mz, so intensity must have the same length. Retention time
        // is written with four decimals, enough for the 0.001 min window offsets.
        sb.append(String.format(Locale.ROOT, "<spectrum index=\"%d\" id=\"scan=%d\" defaultArrayLength=\"%d\">\n"
                        + "<cvParam accession=\"MS:1000511\" name=\"ms level\" value=\"%d\"/>\n"
                        + "<cvParam accession=\"MS:1000127\" name=\"centroid spectrum\" value=\"\"/>\n"
                        + "<scanList count=\"1\"><scan><cvParam accession=\"MS:1000016\" name=\"scan start time\" value=\"%.4f\" unitName=\"minute\"/></scan></scanList>\n",
                index, scan, mz.length, level, rt));
        // MS1 scans pass null and get no precursorList.
        if (precursor != null) sb.append(precursor);
        sb.append("<binaryDataArrayList count=\"2\">\n");
        array(sb, mz, "MS:1000514", "m/z array");
        array(sb, intensity, "MS:1000515", "intensity array");
        sb.append("</binaryDataArrayList>\n</spectrum>\n");
    }

    private static void array(StringBuilder sb, double[] values, String accession, String name) {
        // Eight bytes per value, little-endian as mzML requires of binary arrays. ByteBuffer
        // defaults to big-endian, so without order() readers would decode wrong numbers. The
        // base64 text is uncompressed, which matches the cvParams written with it.
        ByteBuffer buf = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) buf.putDouble(v);
        sb.append("<binaryDataArray><cvParam accession=\"MS:1000523\" name=\"64-bit float\" value=\"\"/>"
                        + "<cvParam accession=\"MS:1000576\" name=\"no compression\" value=\"\"/>")
                .append("<cvParam accession=\"").append(accession).append("\" name=\"").append(name).append("\" value=\"\"/>")
                .append("<binary>").append(Base64.getEncoder().encodeToString(buf.array())).append("</binary></binaryDataArray>\n");
    }
}
