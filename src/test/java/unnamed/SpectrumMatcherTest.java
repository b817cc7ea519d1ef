/*
 * Builds the fragment index for the test FASTA plus one rival protein and scores the first
 * synthetic spectrum. It then rebuilds both candidates from the scorer's top list and checks their
 * order, hyperscores and histogram bins. A second test fills a fresh scorer's histogram by hand,
 * so fitRegression and expectValue can be checked on a known score tail.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scoring a synthetic b/y spectrum against the fragment index of the test FASTA, and its expect value. */
class SpectrumMatcherTest {
    @TempDir
    Path dir;

    @Test
    void databasePeptideScoresFirstAboveAnIsobaricRival() throws Exception {
        Path params = SyntheticData.params(dir);
        // SSQAQQIFAK has the mass of SSQAQQIAFK and shares all but b8 and y2 with it
        Files.writeString(dir.resolve("db.fasta"), ">sp|P00009|PROT9 rival\nMKSSQAQQIFAKR\n", StandardOpenOption.APPEND);
        SearchParams cfg = new SearchParams(params.toString(), false);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // The index is built and piece 0 loaded before any spectrum is searched.
            FragmentIndexBuilder2 index = new FragmentIndexBuilder2(cfg);
            index.buildIndex(pool, false);
            index.loadPiece(pool, 0);

            SyntheticData.Spec spec = SyntheticData.spectra(0).get(0);
            float[] mz = new float[spec.mz.length], intensity = new float[spec.mz.length];
            for (int i = 0; i < mz.length; ++i) {
                mz[i] = (float) spec.mz[i];
                intensity[i] = (float) spec.intensity[i];
            }
            Spectrum3 spectrum = new Spectrum3("run", spec.scan, "scan=" + spec.scan, 0, (byte) spec.charge, (byte) 2, 1.0,
                    spec.precursorMz, spec.precursorMz, 1e5f, -1f, SearchParams.ActivationType.HCD, "", mz, intensity, 0, 0, 0);
            // Peak filtering must run before the search, as the scorer sees only the filtered
            // peaks.
            spectrum.filterPeaks(cfg, false);
            SpectrumScorer scorer = new SpectrumMatcher(index, cfg).searchStandard(spectrum);

            // After an ascending sort, hits[1 - i] puts the largest value in matches[0]. The
            // assertions below require that to be the database peptide.
            long[] hits = Arrays.copyOf(scorer.topScores.values, scorer.topScores.size);
            Arrays.sort(hits);
            assertEquals(2, hits.length);
            PeptideMatch[] matches = new PeptideMatch[2];
            for (int i = 0; i < 2; ++i) {
                matches[i] = new PeptideMatch(spectrum.scanNum, hits[1 - i], (float) spectrum.selectedMz, (float) spectrum.selectedMz, false, cfg, index, null);
                matches[i].computeMatch();
                assertEquals(2, matches[i].charge);
                assertEquals(0, matches[i].massError, 0.01);
            }
            assertEquals("SSQAQQIAFK", matches[0].sequence);
            assertEquals("SSQAQQIFAK", matches[1].sequence);
            // 18 against 16 matched ions: ln(9 * 9) apart before the intensity terms
            assertTrue(matches[0].hyperscore > matches[1].hyperscore + 4, matches[0].hyperscore + " vs " + matches[1].hyperscore);
            // At 38.3 this hit lands in histogram bin 76, since 38.3 / 0.5 = 76.6.
            assertEquals(38.3, matches[0].hyperscore, 0.1);

            // every offered candidate enters the histogram, in half-unit bins of its score
            assertEquals(1, scorer.histogram[(int) (matches[0].hyperscore / 0.5)]);
            assertEquals(1, scorer.histogram[(int) (matches[1].hyperscore / 0.5)]);
            scorer.fitRegression();
            float expect = scorer.expectValue(matches[0].hyperscore, false);
            // The expect value follows the fitted line, 10^(intercept + slope × score).
            assertEquals(Math.pow(10, scorer.intercept + scorer.slope * matches[0].hyperscore), expect, expect * 1e-4);
            assertTrue(expect < 1e-6 && expect < scorer.expectValue(matches[1].hyperscore, false), "expect " + expect);
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void expectValueFollowsTheHistogramTail() throws Exception {
        SpectrumScorer scorer = new SpectrumScorer(new SearchParams(SyntheticData.params(dir).toString(), false));
        // 1000 candidates whose survival falls about threefold per score unit from 4 on (600, 200, 65, 20, 5, 1), and one hit at 40
        int[] counts = {20, 60, 120, 200, 400, 135, 45, 15, 4, 1};
        // Score s goes to bin 2s, because bins are half a unit wide; the hit at 40 goes to bin 80.
        for (int score = 0; score < counts.length; ++score) scorer.histogram[2 * score] = counts[score];
        scorer.histogram[80] = 1;
        scorer.fitRegression();
        // A threefold drop per score unit is log10(3) ≈ 0.48, hence a slope near -0.5.
        assertEquals(-0.5, scorer.slope, 0.1);
        double atTen = scorer.expectValue(10, false);
        // Extrapolating the tail, a score of 10 must give an expect between 0.1 and 10.
        assertTrue(atTen > 0.1 && atTen < 10, "expect at 10: " + atTen);
        assertTrue(scorer.expectValue(40, false) < 1e-10);
    }
}
