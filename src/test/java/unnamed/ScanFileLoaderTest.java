/*
 * Builds spectrum files in several formats and reads each back through ScanFileLoader, always with
 * the same settings in read(). The formats are a synthetic mzML, a hand-written mzXML, an mzBIN
 * written from loaded scans, and an mzML produced by SpectrumCalibrator.writeMzml. all() lists MS1
 * scans before MS2 results, and the round-trip test pairs original and reread scans by that index.
 * assertSameScan compares doubles within tolerances but peak arrays exactly, so every writer must
 * keep the float peaks bit for bit. Native ids are passed in separately because the calibrated
 * writer rewrites them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import unnamed.SearchParams.ActivationType;

/** mzML, mzXML, mzBIN and the calibrated-mzML writer, read through ScanFileLoader as loadFile does. */
class ScanFileLoaderTest {
    @TempDir
    Path dir;

    static ScanFileLoader read(Path file, ArrayList<ActivationType> activations) {
        ScanFileLoader loader = new ScanFileLoader(file.toFile(), true, 60, 1, SearchParams.PrecursorMassMode.SELECTED, 1, false);
        // Activation filtering is switched on only when the list is non-empty, so an empty list
        // reads scans of every activation.
        loader.readScans((byte) 4, activations, !activations.isEmpty());
        return loader;
    }

    static List<Spectrum3> all(ScanFileLoader loader) {
        // MS1 first, then MS2, both in file order; the round-trip loops rely on this order
        // matching after the reread.
        List<Spectrum3> scans = new ArrayList<>(loader.ms1Scans);
        scans.addAll(List.of(loader.results));
        return scans;
    }

    /**
     * The native id is taken as an argument rather than from want, because some writers emit a
     * different form of it.
     */
    static void assertSameScan(Spectrum3 want, Spectrum3 got, String nativeId) {
        String s = "scan " + want.scanNum;
        assertEquals(want.specId, got.specId, s);
        assertEquals(want.scanNum, got.scanNum, s);
        assertEquals(nativeId, got.nativeId, s);
        assertEquals(want.msLevel, got.msLevel, s);
        assertEquals(want.parentScanNum, got.parentScanNum, s);
        assertEquals(want.charge, got.charge, s);
        assertEquals(want.retentionTime, got.retentionTime, 1e-5, s);
        assertEquals(want.selectedMz, got.selectedMz, 1e-9, s);
        assertEquals(want.isolatedMz, got.isolatedMz, 1e-9, s);
        assertEquals(want.isolationLow, got.isolationLow, 1e-9, s);
        assertEquals(want.isolationHigh, got.isolationHigh, 1e-9, s);
        assertEquals(want.precursorIntensity, got.precursorIntensity, s);
        assertEquals(want.activationMethod, got.activationMethod, s);
        assertEquals(want.compensationVoltage, got.compensationVoltage, s);
        // Exact float comparison: a round trip that rescales or re-rounds peaks fails here.
        assertArrayEquals(want.peakMz, got.peakMz, s);
        assertArrayEquals(want.peakIntensities, got.peakIntensities, s);
    }

    @Test
    void readsMzmlScansPrecursorsAndPeaks() throws Exception {
        // Two specs give four scans. The last argument, 0.7, is the isolation half-width, as the
        // bounds asserted below show.
        List<SyntheticData.Spec> specs = SyntheticData.spectra(0).subList(0, 2);
        ScanFileLoader loader = read(SyntheticData.mzml(dir.resolve("run.mzML"), specs, 0, 0.7), new ArrayList<>());
        assertEquals(2, loader.results.length);
        assertEquals(2, loader.ms1Scans.size());
        for (int i = 0; i < specs.size(); ++i) {
            SyntheticData.Spec s = specs.get(i);
            Spectrum3 ms1 = loader.ms1Scans.get(i), ms2 = loader.results[i];
            assertEquals(1, ms1.msLevel);
            // Each spec becomes an MS1/MS2 pair: spec scan n yields MS1 2n-1 and MS2 2n. For scan
            // 3 that is MS1 5 and MS2 6, with specId "run.6.6.2", where the trailing 2 is the
            // charge.
            assertEquals(2 * s.scan - 1, ms1.scanNum);
            assertEquals(2 * s.scan, ms2.scanNum);
            assertEquals("scan=" + 2 * s.scan, ms2.nativeId);
            assertEquals("run." + 2 * s.scan + "." + 2 * s.scan + ".2", ms2.specId);
            assertEquals(2, ms2.msLevel);
            assertEquals(2 * s.scan - 1, ms2.parentScanNum);
            assertEquals(2, ms2.charge);
            assertEquals(s.scan + 0.01, ms2.retentionTime, 1e-9);
            assertEquals(s.precursorMz, ms2.selectedMz, 1e-6);
            assertEquals(s.precursorMz, ms2.isolatedMz, 1e-6);
            assertEquals(s.precursorMz - 0.7, ms2.isolationLow, 1e-6);
            assertEquals(s.precursorMz + 0.7, ms2.isolationHigh, 1e-6);
            assertEquals(100000f, ms2.precursorIntensity);
            assertEquals(ActivationType.HCD, ms2.activationMethod);
            // The expected peaks are narrowed to float, the type the loader stores, so
            // assertArrayEquals can compare them exactly.
            float[] mz = new float[s.mz.length], intensity = new float[s.mz.length];
            for (int k = 0; k < mz.length; ++k) {
                mz[k] = (float) s.mz[k];
                intensity[k] = (float) s.intensity[k];
            }
            assertArrayEquals(mz, ms2.peakMz);
            assertArrayEquals(intensity, ms2.peakIntensities);
        }
        // activation_types keeps only the scans of the listed activation (data_type 2)
        assertEquals(0, read(dir.resolve("run.mzML"), new ArrayList<>(List.of(ActivationType.CID))).results.length);
    }

    private static String peaks(double... pairs) {
        // ByteBuffer writes big-endian by default. Each value takes 4 bytes as a 32-bit float, and
        // the values stay interleaved as m/z then intensity.
        ByteBuffer buf = ByteBuffer.allocate(4 * pairs.length); // network byte order
        for (double v : pairs) buf.putFloat((float) v);
        return Base64.getEncoder().encodeToString(buf.array());
    }

    @Test
    void readsMzxmlScansPrecursorsAndPeaks() throws Exception {
        // The MS2 scan is nested inside its MS1 scan element, and its precursorScanNum 7 must come
        // back as parentScanNum.
        Path file = Files.writeString(dir.resolve("run2.mzXML"), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
                + "<mzXML xmlns=\"http://sashimi.sourceforge.net/schema_revision/mzXML_3.2\"><msRun scanCount=\"2\">\n"
                + "<parentFile fileName=\"file:///data/run2.raw\" fileType=\"RAWData\" fileSha1=\"0\"/>\n"
                + "<scan num=\"7\" msLevel=\"1\" peaksCount=\"2\" retentionTime=\"PT60S\" centroided=\"1\">\n"
                + "<peaks precision=\"32\" byteOrder=\"network\" pairOrder=\"m/z-int\">" + peaks(400.5, 10, 500.25, 20) + "</peaks>\n"
                + "<scan num=\"8\" msLevel=\"2\" peaksCount=\"3\" retentionTime=\"PT90S\" centroided=\"1\">\n"
                + "<precursorMz precursorScanNum=\"7\" precursorIntensity=\"1000\" precursorCharge=\"3\" activationMethod=\"CID\""
                + " windowWideness=\"2.0\">500.25</precursorMz>\n"
                + "<peaks precision=\"32\" byteOrder=\"network\" pairOrder=\"m/z-int\">" + peaks(150.5, 5, 250.25, 7, 1600, 9) + "</peaks>\n"
                + "</scan></scan></msRun></mzXML>\n");
        ScanFileLoader loader = read(file, new ArrayList<>());
        assertEquals(1, loader.ms1Scans.size());
        assertEquals(7, loader.ms1Scans.get(0).scanNum);
        assertArrayEquals(new float[]{400.5f, 500.25f}, loader.ms1Scans.get(0).peakMz);
        assertEquals(1, loader.results.length);
        Spectrum3 ms2 = loader.results[0];
        assertEquals(8, ms2.scanNum);
        assertEquals(7, ms2.parentScanNum);
        assertEquals(3, ms2.charge);
        // The retentionTime of PT90S is read as 1.5, i.e. minutes.
        assertEquals(1.5, ms2.retentionTime, 1e-12);
        assertEquals(500.25, ms2.selectedMz);
        // A windowWideness of 2.0 gives 1.0 on each side of 500.25, i.e. 499.25 to 501.25.
        assertEquals(499.25, ms2.isolationLow);
        assertEquals(501.25, ms2.isolationHigh);
        assertEquals(1000f, ms2.precursorIntensity);
        assertEquals(ActivationType.CID, ms2.activationMethod);
        // 1600 is above the singly charged precursor mass and is dropped
        assertArrayEquals(new float[]{150.5f, 250.25f}, ms2.peakMz);
        // At charge 3, the singly charged mass of 500.25 is about 3 × (500.25 − 1.007) + 1.007 ≈
        // 1498.7, so the peak at 1600 and its intensity 9 are removed together.
        assertArrayEquals(new float[]{5, 7}, ms2.peakIntensities);
    }

    @Test
    void mzbinAndCalibratedMzmlReadBackTheSameScans() throws Exception {
        // Three specs give six scans: three MS1, three MS2.
        Path mzml = SyntheticData.mzml(dir.resolve("run.mzML"), SyntheticData.spectra(0).subList(0, 3), 0, 0.7);
        List<Spectrum3> scans = all(read(mzml, new ArrayList<>()));

        Path bin = dir.resolve("run.mzBIN");
        List<MZBINFile.MZBINSpectrum> out = new ArrayList<>();
        scans.forEach(s -> out.add(s.toMzBinSpectrum()));
        new MZBINFile(bin.toString(), out, "test", null).writeMZBIN();
        // The mzBIN holds no file name, so "run" is supplied to rebuild specId. The native ids
        // must survive unchanged.
        List<MZBINFile.MZBINSpectrum> back = new MZBINFile(1, bin.toFile(), true).specs;
        assertEquals(scans.size(), back.size());
        for (int i = 0; i < scans.size(); ++i) {
            assertSameScan(scans.get(i), new Spectrum3(back.get(i), "run"), scans.get(i).nativeId);
        }

        // A separate directory is needed because the output keeps the input's file name.
        Path written = Files.createDirectory(dir.resolve("out")).resolve("run.mzML");
        SpectrumCalibrator.writeMzml(mzml.toString(), "run", written.toString(), scans, 1, true, false, false, false);
        List<Spectrum3> reread = all(read(written, new ArrayList<>()));
        assertEquals(scans.size(), reread.size());
        for (int i = 0; i < scans.size(); ++i) {
            // The calibrated writer rewrites native ids into the controller form with the scan
            // number. Every other field must read back unchanged.
            assertSameScan(scans.get(i), reread.get(i), "controllerType=0 controllerNumber=1 scan=" + scans.get(i).scanNum);
        }
    }
}
