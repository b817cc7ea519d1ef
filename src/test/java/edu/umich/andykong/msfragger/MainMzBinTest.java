/*
 * Searches an mzML once with write_mzbin_all, then searches the written mzBIN under a new name.
 * The test requires the same scan, peptide and score rows, in the same order, from both searches.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.SyntheticData;

/** Job 4: write_mzbin_all writes an mzBIN, and searching it gives the hits of its source. */
class MainMzBinTest {
    @TempDir
    Path dir;

    @Test
    void searchOfWrittenMzBinMatchesItsSource() throws Exception {
        Path params = SyntheticData.params(dir, "write_mzbin_all = 1");
        // SyntheticData.mzml writes the synthetic spectra as an mzML input.
        SyntheticData.mzml(dir.resolve("a.mzML"), SyntheticData.spectra(0), 0, 1);
        SyntheticData.assertRuns(dir, params.toString(), "a.mzML");
        // Copying to x.mzBIN makes the second run read it as mzBIN input and write x.tsv, leaving
        // a.tsv in place for the comparison.
        Files.copy(dir.resolve("a.mzBIN_all"), dir.resolve("x.mzBIN"));
        SyntheticData.assertRuns(dir, params.toString(), "x.mzBIN");
        List<String> source = scanPeptideScore(dir.resolve("a.tsv"));
        assertEquals(SyntheticData.PEPTIDES.length, source.size());
        assertEquals(source, scanPeptideScore(dir.resolve("x.tsv")));
    }

    private static List<String> scanPeptideScore(Path tsv) throws Exception {
        // The header is skipped and fields 0, 7 and 18 are joined per row. Because lists are
        // compared, row order matters as well as content.
        return Files.readAllLines(tsv).stream().skip(1).map(l -> l.split("\t"))
                .map(c -> c[0] + " " + c[7] + " " + c[18]).collect(Collectors.toList());
    }
}
