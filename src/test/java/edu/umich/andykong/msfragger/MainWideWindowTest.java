/*
 * Runs both wide-window modes through main() and checks the peptides in each rank-1 pepXML and the
 * shape of each pin. It also checks FrequencyIndex directly: an MS1 trace requested for a time
 * after the last MS1 scan must score zero. hits() reads pepXML text with a regex rather than an
 * XML parser.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.FrequencyIndex;
import unnamed.SearchParams;
import unnamed.Spectrum3;
import unnamed.SyntheticData;

/** Job 2: wide-window / DIA search (data_type 1 and 2) through main(). */
class MainWideWindowTest {
    @TempDir
    Path dir;

    @Test
    void wideWindowSearchWritesRankPepXmlAndKlPinWithThePeptides() throws Exception {
        // data_type 2 on one MS2 per 25 m/z window and sparse MS1 scans
        Path params = SyntheticData.params(dir, "data_type = 2");
        SyntheticData.mzml(dir.resolve("a.mzML"), SyntheticData.spectra(0), 0, 12.5);
        SyntheticData.assertRuns(dir, params.toString(), "a.mzML");
        // Set equality means every peptide was found and no other peptide appears among the rank-1
        // hits.
        assertEquals(Set.of(SyntheticData.PEPTIDES), hits(dir.resolve("a_rank1.pepXML")));
        // The pin must hold a header plus exactly one row per peptide.
        assertEquals(SyntheticData.PEPTIDES.length + 1, Files.readAllLines(dir.resolve("a.pin")).size());

        // data_type 1 (peak tracing) on DIA cycles
        params = SyntheticData.params(dir, "data_type = 1");
        SyntheticData.diaMzml(dir.resolve("b.mzML"), SyntheticData.spectra(0), 33);
        SyntheticData.assertRuns(dir, params.toString(), "b.mzML");
        assertEquals(Set.of(SyntheticData.PEPTIDES), hits(dir.resolve("b_rank1.pepXML")));
        List<String> pin = Files.readAllLines(dir.resolve("b.pin"));
        // Peak tracing adds a log10_kl feature, and its pin must hold more rows than there are
        // peptides.
        assertTrue(pin.get(0).contains("\tlog10_kl\t") && pin.size() > SyntheticData.PEPTIDES.length, pin.get(0));
    }

    @Test
    void ms1TraceOfAnMs2ScanLongAfterTheLastMs1ScanIsEmpty() {
        // Three MS1 scans at retention times 1.0, 1.1 and 1.2, each with peaks at 500 and 600.
        Spectrum3[] ms1 = new Spectrum3[3];
        for (int i = 0; i < ms1.length; ++i) {
            ms1[i] = new Spectrum3("run", i + 1, "scan=" + (i + 1), 0, (byte) 0, (byte) 1, 1.0 + 0.1 * i, 0, 0, 0f, -1f,
                    SearchParams.ActivationType.UNKNOWN, "", new float[]{500f, 600f}, new float[]{100, 50}, 0, 0, 0);
        }
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // As the test name says, the 2.0 is a time well past the last MS1 scan at 1.2, so the
            // trace holds nothing and its score is 0.
            assertEquals(0f, new FrequencyIndex(pool, 2, ms1, 10).estimate(500, 2.0, 0, 10).score);
        } finally {
            pool.shutdown();
        }
    }

    private static Set<String> hits(Path pepXml) throws Exception {
        // Only upper-case sequences are captured, and the set drops repeated hits of the same
        // peptide.
        Matcher m = Pattern.compile("<search_hit peptide=\"([A-Z]+)\"").matcher(Files.readString(pepXml));
        Set<String> peptides = new HashSet<>();
        while (m.find()) peptides.add(m.group(1));
        return peptides;
    }
}
