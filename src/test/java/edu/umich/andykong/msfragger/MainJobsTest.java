/*
 * Runs whole jobs through main() with SyntheticData.assertRuns in a fresh temporary directory per
 * test, then checks the files they leave behind: TSV, pepXML, pin, saved peptide index, score
 * histogram, expect table and out.log. params() derives each run's settings from the standard
 * params file, so a test states only the keys it changes. column() reads a single TSV cell by scan
 * number and header name. Where a test runs twice in one directory, it either deletes out.log in
 * between or reads outputs that the later run writes again.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.SyntheticData;

/** The search variants and the other jobs as a user starts them: through main(). */
class MainJobsTest {
    @TempDir
    Path dir;

    /** The standard params file with the given "key = value" lines in place of its own. */
    private Path params(String... lines) throws Exception {
        // Each call starts again from the text of SyntheticData.params(dir), so settings from an
        // earlier call do not carry over into this one.
        String text = Files.readString(SyntheticData.params(dir));
        for (String line : lines) {
            // The key is everything before the first " =". A line without " =" makes indexOf
            // return -1, and substring then throws.
            String key = line.substring(0, line.indexOf(" ="));
            // In multiline mode the regex replaces the whole existing "key = ..." line. A key that
            // is not present is appended as a new line instead. For example, "precursor_mass_units
            // = 0" overwrites the standard line for that key.
            text = text.contains(key + " =") ? text.replaceAll("(?m)^" + key + " = .*$", line) : text + line + "\n";
        }
        // Always the same search.params, so a path returned earlier reads the latest settings.
        return Files.writeString(dir.resolve("search.params"), text);
    }

    private String log() throws Exception {
        return Files.readString(dir.resolve("out.log"));
    }

    /** The TSV row of a scan, split into columns named by the header. */
    private static String column(List<String> tsv, int scan, String name) {
        // The column's position comes from the header row. A name missing from the header gives
        // -1, and the indexing below then throws.
        int col = List.of(tsv.get(0).split("\t")).indexOf(name);
        // The row is the first whose leading field equals the scan number. If no row matches,
        // orElseThrow fails the test.
        return tsv.stream().filter(l -> l.startsWith(scan + "\t")).findFirst().orElseThrow().split("\t")[col];
    }

    @Test
    void openAndMassOffsetSearchesReportTheMassShiftAndDecoys() throws Exception {
        // The spectra carry a 79.96633 Da precursor shift, which the massdiff assertions below
        // expect to see reported.
        List<SyntheticData.Spec> specs = new ArrayList<>(SyntheticData.spectra(79.96633));
        specs.add(new SyntheticData.Spec(8, "GQDFVTEVFGR", 0, 2)); // from the reversed first protein
        SyntheticData.mgf(dir.resolve("a.mgf"), specs);

        // A -150 to 500 precursor window lets the shifted precursors match their unmodified
        // peptides. localize_delta_mass makes the search fill best_locs.
        Path open = params("precursor_mass_lower = -150", "precursor_mass_upper = 500", "precursor_mass_units = 0",
                "localize_delta_mass = 1");
        SyntheticData.assertRuns(dir, open.toString(), "a.mgf");
        List<String> tsv = Files.readAllLines(dir.resolve("a.tsv"));
        assertEquals("SSQAQQIAFK", column(tsv, 1, "peptide"));
        assertEquals(79.96633, Double.parseDouble(column(tsv, 1, "massdiff")), 0.001);
        // The lower-case k marks the residue the shift is localized to.
        assertEquals("SSQAQQIAFk", column(tsv, 1, "best_locs"));
        assertTrue(Files.readString(dir.resolve("a.pepXML")).contains("massdiff=\"79.96"));
        // The pin id for scan 8 at charge 2 must carry label -1 and the reversed protein, so
        // decoys reach the pin.
        assertTrue(Files.readAllLines(dir.resolve("a.pin")).stream()
                .anyMatch(l -> l.startsWith("a.8.8.2_1\t-1\t") && l.contains("rev_sp|P00000|PROT0")));

        // The open-window keys are gone here because params() restarts from the standard file.
        // Only the listed offsets allow the shift, yet the same peptide and massdiff are expected.
        Path offsets = params("mass_offsets = 0/79.96633");
        SyntheticData.assertRuns(dir, offsets.toString(), "a.mgf");
        tsv = Files.readAllLines(dir.resolve("a.tsv"));
        assertEquals("SSQAQQIAFK", column(tsv, 1, "peptide"));
        assertEquals(79.96633, Double.parseDouble(column(tsv, 1, "massdiff")), 0.001);
    }

    @Test
    void paramsFileAloneBuildsTheIndexWhichIsReusedUntilAParameterChanges() throws Exception {
        // With no lines given, params() writes the standard settings unchanged.
        Path params = params();
        // No spectrum files are given, so the run only digests the database and saves the index.
        SyntheticData.assertRuns(dir, params.toString());
        Path index = dir.resolve("db.fasta.1.pepindex");
        assertTrue(Files.exists(index), log());
        long written = Files.getLastModifiedTime(index).toMillis();
        try (var files = Files.list(dir)) {
            // The run leaves nothing in the directory besides the database, the index, the log and
            // the params file.
            assertEquals(List.of("db.fasta", "db.fasta.1.pepindex", "out.log", "search.params"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }

        // Deleting the log makes the next check see only the second run's log.
        Files.delete(dir.resolve("out.log"));
        SyntheticData.assertRuns(dir, params.toString());
        assertFalse(log().contains("Generated"), log()); // no digestion: the saved index was read
        // An unchanged modification time shows the index file was not rewritten.
        assertEquals(written, Files.getLastModifiedTime(index).toMillis());

        // The return value is ignored on purpose: the existing params path names the same
        // search.params, which now holds the changed digestion setting. That change calls for a
        // second numbered index.
        params("allowed_missed_cleavage_1 = 1");
        SyntheticData.assertRuns(dir, params.toString());
        assertTrue(Files.exists(dir.resolve("db.fasta.2.pepindex")), log());
    }

    @Test
    void partialRunWritesHistogramAndAllHitsInTheWorkingDirectory() throws Exception {
        // No hit can pass an expect cutoff of 1e-30. output_location names a directory that the
        // partial run must never create.
        Path params = params("output_location = " + dir.resolve("out"), "output_max_expect = 1e-30");
        SyntheticData.mgf(dir.resolve("a.mgf"), SyntheticData.spectra(0));
        Path work = Files.createDirectory(dir.resolve("chunk"));
        // The run starts in chunk/ with "--partial 1", and its outputs are expected there rather
        // than in dir.
        SyntheticData.assertRuns(work, "--partial", "1", params.toString(), dir.resolve("a.mgf").toString());
        // The histogram holds one line per synthetic peptide.
        assertEquals(SyntheticData.PEPTIDES.length, Files.readAllLines(work.resolve("a_scores_histogram.tsv")).size());
        // every hit is written, although none passes output_max_expect
        assertEquals(SyntheticData.PEPTIDES.length + 1, Files.readAllLines(work.resolve("a.tsv")).size());
        assertTrue(Files.exists(work.resolve("a.pepXML")));
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void expectFunctionsAreFittedFromScoreHistograms() throws Exception {
        // Cumulative counts 10^(4 - 0.5 score) in one-score steps (two half-score bins each).
        int[] counts = {6838, 2162, 684, 216, 68, 22, 7, 2, 1};
        StringBuilder line = new StringBuilder();
        // This builds 18 columns, with counts in the even ones and zeros in the odd ones. For
        // example, i = 0 gives 6838, i = 1 gives 0, and i = 2 gives 2162.
        for (int i = 0; i < 2 * counts.length; ++i) {
            line.append(i == 0 ? "" : "\t").append(i % 2 == 0 ? counts[i / 2] : 0);
        }
        // Two identical rows are written, and two fitted rows are expected back.
        Files.writeString(dir.resolve("run_scores_histogram.tsv"), line + "\n" + line + "\n");
        SyntheticData.assertRuns(dir, "--expect", "1", "0", "run_scores_histogram.tsv");
        List<String> lines = Files.readAllLines(dir.resolve("run_expectscore.tsv"));
        assertEquals(2, lines.size());
        String[] fit = lines.get(0).split("\t");
        assertEquals(-0.5, Double.parseDouble(fit[1]), 0.02); // slope of log10 count against score
        // The first column must equal -9.5 times the slope; with the expected slope of -0.5 that
        // is 4.75.
        assertEquals(-9.5 * Double.parseDouble(fit[1]), Double.parseDouble(fit[0]), 1e-4);
    }

    @Test
    void excludedScansAreLeftOutOfTheSearch() throws Exception {
        // The list names scan 1 of a.mgf at charge 2, in run.scan.scan.charge form.
        Files.writeString(dir.resolve("excluded.txt"), "a.1.1.2\n");
        Path params = params("excluded_scan_list_file = " + dir.resolve("excluded.txt"));
        SyntheticData.mgf(dir.resolve("a.mgf"), SyntheticData.spectra(0));
        SyntheticData.assertRuns(dir, params.toString(), "a.mgf");
        List<String> tsv = Files.readAllLines(dir.resolve("a.tsv"));
        // The header plus every peptide but one gives exactly PEPTIDES.length lines.
        assertEquals(SyntheticData.PEPTIDES.length, tsv.size());
        assertFalse(tsv.stream().anyMatch(l -> l.startsWith("1\t")), tsv.toString());
    }

    @Test
    void vendorInputsStopWithTheVendorLibraryMessage() throws Exception {
        Path params = params();
        // Only the .raw extension matters here. The run must fail, with a nonzero result, and log
        // the vendor-library message.
        Files.writeString(dir.resolve("x.raw"), "not a raw file");
        assertNotEquals(0, SyntheticData.runMain(dir, params.toString(), "x.raw"));
        assertTrue(log().contains("Thermo RAW files need the vendor's reader library"), log());

        Files.delete(dir.resolve("out.log"));
        // A .d directory holding an analysis.tdf stands for a timsTOF input.
        Files.writeString(Files.createDirectory(dir.resolve("y.d")).resolve("analysis.tdf"), "not a tdf file");
        // a .d input reserves 6 GB of the heap for the vendor reader
        assertNotEquals(0, SyntheticData.runMain(dir, List.of("-Xmx8g"), params.toString(), "y.d"));
        assertTrue(log().contains("Bruker timsTOF (.d) data need the vendor's native library"), log());
    }

    @Test
    void labileSearchMayListYFirstInItsIonSeries() throws Exception {
        SyntheticData.mgf(dir.resolve("a.mgf"), SyntheticData.spectra(0));
        // The Y ion is listed first in the series, and scan 2 must still be identified as its
        // peptide.
        SyntheticData.assertRuns(dir, params("mass_offsets = 0/79.96633", "labile_search_mode = nglycan",
                "fragment_ion_series = Y,b,y").toString(), "a.mgf");
        assertEquals("THQLQVLDWDR", column(Files.readAllLines(dir.resolve("a.tsv")), 2, "peptide"));
    }
}
