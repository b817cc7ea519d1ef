/*
 * Runs the full search through SyntheticData with mass calibration on, over an mzML whose masses
 * carry a +10 ppm offset. The test then reads the log for the precursor and fragment errors before
 * and after calibration. It also checks that a calibrated binary file and pepXML note are written
 * and that every peptide is found. A second run then searches the written calibrated mzML with
 * calibration off, so that file is shown to read back on its own.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.SyntheticData;

/** Mass calibration through main(): a +10 ppm offset is measured, removed, and the calibrated spectra are searched. */
class MainCalibrationTest {
    /**
     * Every test gets a fresh directory, where the params file, the inputs and all outputs are
     * written.
     */
    @TempDir
    Path dir;

    @Test
    void calibrationRemovesTheOffsetAndTheCalibratedSpectraAreSearched() throws Exception {
        Path params = SyntheticData.params(dir, "write_calibrated_mzml = 1");
        // Plain text replace: if the generated params lack the exact string "calibrate_mass = 0",
        // nothing changes and the run goes uncalibrated.
        Files.writeString(params, Files.readString(params).replace("calibrate_mass = 0", "calibrate_mass = 1"));
        SyntheticData.mzml(dir.resolve("b.mzML"), SyntheticData.spectra(0), 10.0, 0.7);
        SyntheticData.assertRuns(dir, params.toString(), "b.mzML");

        String log = Files.readString(dir.resolve("out.log"));
        // The four groups capture, in order, precursor error before and after, then fragment error
        // before and after, each in ppm.
        Matcher m = Pattern.compile("precursor error before calibration (\\S+) ppm .*, after (\\S+) ppm .*fragment error before (\\S+) ppm .*, after (\\S+) ppm").matcher(log);
        assertTrue(m.find(), log);
        // Each error must lie within 1 ppm of its target: 10 before calibration and 0 after.
        assertEquals(10, Double.parseDouble(m.group(1)), 1, m.group());
        assertEquals(0, Double.parseDouble(m.group(2)), 1, m.group());
        assertEquals(10, Double.parseDouble(m.group(3)), 1, m.group());
        assertEquals(0, Double.parseDouble(m.group(4)), 1, m.group());
        assertTrue(Files.exists(dir.resolve("b.mzBIN_calibrated")));
        assertTrue(Files.readString(dir.resolve("b.pepXML")).contains("from calibrated spectra"));
        assertFinds(dir.resolve("b.tsv"));

        // the calibrated mzML reads back and is searched like any mzML
        Files.writeString(params, Files.readString(params).replace("calibrate_mass = 1", "calibrate_mass = 0"));
        // The second run uses the file main wrote as input, with calibration switched back off.
        SyntheticData.assertRuns(dir, params.toString(), "b_calibrated.mzML");
        assertFinds(dir.resolve("b_calibrated.tsv"));
    }

    /** Every peptide is found, at a precursor mass within 3 ppm of the true one. */
    private static void assertFinds(Path tsv) throws Exception {
        List<String> lines = Files.readAllLines(tsv);
        // One header line plus exactly one row per peptide.
        assertEquals(SyntheticData.PEPTIDES.length + 1, lines.size());
        for (String peptide : SyntheticData.PEPTIDES) {
            // The tabs on both sides stop a peptide from matching inside a longer sequence, and
            // orElseThrow fails the test if the peptide has no row.
            String[] row = lines.stream().filter(l -> l.contains("\t" + peptide + "\t")).findFirst().orElseThrow().split("\t");
            double mass = SyntheticData.neutralMass(peptide);
            // ppm error is (observed − true) / true × 1e6. For example, 1000.002 against 1000
            // gives 2 ppm, which passes the 3 ppm tolerance.
            assertEquals(0, (Double.parseDouble(row[1]) - mass) / mass * 1e6, 3, peptide);
        }
    }
}
