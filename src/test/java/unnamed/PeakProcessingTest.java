/*
 * Checks the peak rules on concrete spectra. Deisotoping and neutral-loss removal run when an MGF
 * is loaded through MgfReaderTest.load. Precursor removal, top-N, minimum ratio, clear range and
 * minimum peak count run through filterPeaks; a wide-window scan instead goes through
 * filterAndNormalize. Each case builds its own SearchParams from the standard file with a few keys
 * replaced, so the cases do not share settings.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Peak rules: deisotoping and neutral-loss removal on load, then Spectrum3.filterPeaks (filterAndNormalize on the wide-window path). */
class PeakProcessingTest {
    @TempDir
    Path dir;

    /** The standard params with the given "key = value" lines in place of the standard ones. */
    SearchParams params(String... extra) throws Exception {
        // Any standard line whose key, the trimmed text before "=", matches an override is
        // removed. The override is then appended, so each key appears once.
        List<String> lines = new ArrayList<>(Files.readAllLines(SyntheticData.params(dir)));
        for (String e : extra) lines.removeIf(l -> l.split("=")[0].trim().equals(e.split("=")[0].trim()));
        lines.addAll(List.of(extra));
        return new SearchParams(Files.write(dir.resolve("search.params"), lines).toString(), false);
    }

    static Spectrum3 spectrum(int charge, double precursorMz, float[] mz, float[] intensity) {
        // The arrays are cloned so that one mz/intensity pair can be reused across calls, whatever
        // filterPeaks does to the spectrum's own arrays.
        return new Spectrum3("run", 1, "scan=1", 0, (byte) charge, (byte) 2, 1.0, precursorMz, precursorMz, 1000f, -1f,
                SearchParams.ActivationType.HCD, "", mz.clone(), intensity.clone(), 0, 0, 0);
    }

    static float[] filteredMz(SearchParams cfg, Spectrum3 s) {
        // filterPeaks replaces peakMz, which is null when too few peaks remain.
        s.filterPeaks(cfg, false);
        return s.peakMz;
    }

    @Test
    void deisotopingAndNeutralLossOnLoad() throws Exception {
        // This is the proton mass, used to turn a 2+ peak into its singly charged m/z.
        double p = 1.0072764;
        Path mgf = Files.writeString(dir.resolve("iso.mgf"), "BEGIN IONS\nTITLE=iso.1.1.3\nCHARGE=3+\nPEPMASS=700.0\n"
                + "250.0 500\n"
                + "300.15 1000\n301.1534 167\n"                    // charge 1 isotope cluster
                + "500.2 1000\n500.70168 556\n501.20335 154\n"     // charge 2 isotope cluster
                + "681.989435 400\n700.0 100\n"                    // water loss more intense than its parent: kept
                + "881.989435 200\n900.0 800\n"                    // water loss of 900
                + "1082.973452 300\n1100.0 900\n"                  // ammonia loss of 1100
                + "END IONS\n");
        List<Spectrum3> scans = MgfReaderTest.load(mgf, params("deisotope = 1", "deneutralloss = 1"));
        Spectrum3 s = scans.get(0);
        // The 2+ cluster at 500.2 becomes (500.2 - p) * 2 + p, about 999.39, sorted between 900
        // and 1100. 301.1534, the other 2+ isotopes, 881.99 and 1082.97 are gone.
        float[] want = {250f, 300.15f, 681.989435f, 700f, 900f, (float) ((500.2 - p) * 2 + p), 1100f};
        assertEquals(want.length, s.peakMz.length, Arrays.toString(s.peakMz));
        for (int i = 0; i < want.length; ++i) assertEquals(want[i], s.peakMz[i], 1e-3);
        // Each deisotoped peak keeps its own intensity. For example, 300.15 stays at 1000 rather
        // than the 1167 of its whole cluster.
        assertArrayEquals(new float[]{500, 1000, 400, 100, 800, 1000, 900}, s.peakIntensities);
    }

    @Test
    void precursorPeakRemoval() throws Exception {
        // charge 3 at m/z 400: the charge-reduced precursors are at 600.0003 (2+) and 1200.0011 (1+)
        float[] mz = {150f, 399f, 402f, 600.0003f, 800f, 1200.0011f};
        float[] in = {50, 100, 60, 80, 70, 90};
        // With mode 0 nothing is removed.
        assertArrayEquals(mz, filteredMz(params("minimum_peaks = 1", "remove_precursor_peak = 0"), spectrum(3, 400, mz, in)));
        // Mode 1 removes only 399, the peak near the 400 precursor; 402 is outside the default
        // range.
        assertArrayEquals(new float[]{150f, 402f, 600.0003f, 800f, 1200.0011f},
                filteredMz(params("minimum_peaks = 1", "remove_precursor_peak = 1"), spectrum(3, 400, mz, in)));
        // Mode 2 also removes the charge-reduced precursors 600.0003 and 1200.0011.
        assertArrayEquals(new float[]{150f, 402f, 800f},
                filteredMz(params("minimum_peaks = 1", "remove_precursor_peak = 2"), spectrum(3, 400, mz, in)));
        // A range of -0.5 to 0.5 around 400 excludes 399, so every peak stays.
        assertArrayEquals(mz, filteredMz(params("minimum_peaks = 1", "remove_precursor_peak = 1", "remove_precursor_range = -0.5,0.5"),
                spectrum(3, 400, mz, in)));

        // the wide-window path (PrecursorMatcher) drops the peaks inside an isolation window of at most 20 m/z, then normalises
        Spectrum3 dia = new Spectrum3("run", 1, "scan=1", 0, (byte) 0, (byte) 2, 1.0, 500, 0, 0f, -1f, SearchParams.ActivationType.HCD, "",
                new float[]{300f, 500f, 700f}, new float[]{50, 400, 200}, 499.5, 500.5, 0);
        // 500 lies in the 499.5 to 500.5 window and is removed. Normalising to the largest
        // remaining peak turns 200 into 100 and 50 into 25.
        dia.filterAndNormalize(params("remove_precursor_peak = 1"));
        assertArrayEquals(new float[]{300f, 700f}, dia.peakMz);
        assertArrayEquals(new float[]{25, 100}, dia.peakIntensities);
        // scaledIntensities are the normalised values times 1000.
        assertArrayEquals(new int[]{25000, 100000}, dia.scaledIntensities);
    }

    @Test
    void topNMinimumRatioClearRangeAndMinimumPeaks() throws Exception {
        float[] mz = {100f, 200f, 300f, 400f, 500f, 600f};
        float[] in = {10, 120, 80, 200, 40, 160};
        Spectrum3 s = spectrum(2, 1000, mz, in);
        // The two most intense peaks, 200 at 400 and 160 at 600, are kept. 160 scales to 160 / 200
        // * 100 = 80.
        s.filterPeaks(params("minimum_peaks = 1", "minimum_ratio = 0", "use_topN_peaks = 2"), false);
        assertArrayEquals(new float[]{400f, 600f}, s.peakMz);
        assertArrayEquals(new float[]{100, 80}, s.peakIntensities); // scaled so that the largest is 100
        assertArrayEquals(new int[]{100000, 80000}, s.scaledIntensities);

        // A ratio of 0.5 of the 200 maximum keeps intensities of at least 100: 120, 200 and 160.
        assertArrayEquals(new float[]{200f, 400f, 600f}, filteredMz(params("minimum_peaks = 1", "minimum_ratio = 0.5"), spectrum(2, 1000, mz, in)));
        // A ratio of 0.1 sets the floor at 20, so only the 10 at m/z 100 is dropped.
        assertArrayEquals(new float[]{200f, 300f, 400f, 500f, 600f}, filteredMz(params("minimum_peaks = 1", "minimum_ratio = 0.1"), spectrum(2, 1000, mz, in)));
        // 200, 300 and 400 lie within 150 to 450 and are cleared.
        assertArrayEquals(new float[]{100f, 500f, 600f},
                filteredMz(params("minimum_peaks = 1", "minimum_ratio = 0", "clear_mz_range = 150 450"), spectrum(2, 1000, mz, in)));
        // Asking for 7 peaks when only 6 exist leaves peakMz null.
        assertNull(filteredMz(params("minimum_peaks = 7", "minimum_ratio = 0"), spectrum(2, 1000, mz, in)));
    }

    @Test
    void largestPeaksLimitBeforeDeisotopingKeepsThatManyPeaks() {
        float[] mz = {100f, 200f, 300f, 400f};
        // The three largest intensities, 40, 30 and 20, are at 200, 400 and 300, and are returned
        // in m/z order.
        assertArrayEquals(new float[]{200f, 300f, 400f}, PeakSearch.selectAboveRank(mz, new float[]{10, 40, 20, 30}, 3).mz);
    }
}
