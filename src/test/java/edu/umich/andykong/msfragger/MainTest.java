/*
 * A closed search of a synthetic MGF through main(), checking that the TSV, pepXML and pin are
 * written and that every synthetic peptide is named.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.SyntheticData;

/** The jobs as a user starts them: through main(). */
class MainTest {
    @TempDir
    Path dir;

    @Test
    void closedSearchOfMgfNamesThePeptides() throws Exception {
        Path params = SyntheticData.params(dir);
        SyntheticData.mgf(dir.resolve("a.mgf"), SyntheticData.spectra(0));
        SyntheticData.assertRuns(dir, params.toString(), "a.mgf");
        List<String> tsv = Files.readAllLines(dir.resolve("a.tsv"));
        // The TSV must hold one header line plus one row per peptide.
        assertEquals(SyntheticData.PEPTIDES.length + 1, tsv.size());
        for (String peptide : SyntheticData.PEPTIDES) {
            // The surrounding tabs make the peptide match a whole column, not part of a longer
            // sequence.
            assertTrue(tsv.stream().anyMatch(l -> l.contains("\t" + peptide + "\t")), peptide);
        }
        assertTrue(Files.readString(dir.resolve("a.pepXML")).contains("peptide=\"" + SyntheticData.PEPTIDES[0] + "\""));
        assertTrue(Files.exists(dir.resolve("a.pin")));
    }
}
