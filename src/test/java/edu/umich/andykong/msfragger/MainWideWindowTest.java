package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        assertEquals(Set.of(SyntheticData.PEPTIDES), hits(dir.resolve("a_rank1.pepXML")));
        assertEquals(SyntheticData.PEPTIDES.length + 1, Files.readAllLines(dir.resolve("a.pin")).size());

        // data_type 1 (peak tracing) on DIA cycles
        params = SyntheticData.params(dir, "data_type = 1");
        SyntheticData.diaMzml(dir.resolve("b.mzML"), SyntheticData.spectra(0), 33);
        SyntheticData.assertRuns(dir, params.toString(), "b.mzML");
        assertEquals(Set.of(SyntheticData.PEPTIDES), hits(dir.resolve("b_rank1.pepXML")));
        List<String> pin = Files.readAllLines(dir.resolve("b.pin"));
        assertTrue(pin.get(0).contains("\tlog10_kl\t") && pin.size() > SyntheticData.PEPTIDES.length, pin.get(0));
    }

    private static Set<String> hits(Path pepXml) throws Exception {
        Matcher m = Pattern.compile("<search_hit peptide=\"([A-Z]+)\"").matcher(Files.readString(pepXml));
        Set<String> peptides = new HashSet<>();
        while (m.find()) peptides.add(m.group(1));
        return peptides;
    }
}
