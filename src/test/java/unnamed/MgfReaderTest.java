/*
 * Reads MGF text through SpectrumFileProcessor.loadFile and checks each Spectrum3 field taken from
 * the block headers. It covers peak order, the peaks dropped by intensity or by an upper m/z
 * bound, and blocks without peaks. load() is also used by PeakProcessingTest to read its own MGF
 * files.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MGF input as SpectrumFileProcessor.loadFile reads it. */
class MgfReaderTest {
    @TempDir
    Path dir;

    /**
     * This opens the file as type "mgf" and returns processor.scans once loadFile has run. The
     * pool is shut down even when loading throws.
     */
    static List<Spectrum3> load(Path file, SearchParams cfg) {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            SpectrumFileProcessor processor = new SpectrumFileProcessor(
                    new SearchRunner.SpectrumFile(file.toFile(), "mgf", 0, false, false), cfg, null, 0, false, false, false);
            processor.loadFile(pool, false);
            return processor.scans;
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void readsTitleChargeRtPrecursorAndPeaks() throws Exception {
        Path mgf = dir.resolve("run01.mgf");
        Files.writeString(mgf, "# converted by hand\n"
                + "BEGIN IONS\nTITLE=run01.raw.15.15.2\nCHARGE=2+\nRTINSECONDS=90\nPEPMASS=500.25 1234.5\n"
                // unsorted; zero intensity and above the singly charged precursor mass are dropped
                + "300.5 20\n200.25 10\n150.0 0\n1100.0 5\nEND IONS\n"
                + "BEGIN IONS\nTITLE=Cmpd 42, +MSn(600.3), 1/K0=0.95\nPEPMASS=600.3\nRTINSECONDS=120\n"
                // no charge: the bound is the precursor at the highest charge (4)
                + "250.0 1\n1900.0 3\n2500.0 4\nEND IONS\n");
        // With deisotope = 0, only the drop rules named in the comments remove peaks.
        List<Spectrum3> scans = load(mgf, new SearchParams(SyntheticData.params(dir, "deisotope = 0").toString(), false));

        assertEquals(2, scans.size());
        Spectrum3 a = scans.get(0), b = scans.get(1);
        assertEquals(15, a.scanNum);
        // The id keeps the title's scan and charge parts but not its ".raw".
        assertEquals("run01.15.15.2", a.specId);
        assertEquals(2, a.charge);
        // RTINSECONDS=90 is stored as 1.5, that is, in minutes.
        assertEquals(1.5, a.retentionTime, 1e-12);
        assertEquals(500.25, a.selectedMz, 1e-12);
        assertEquals(1234.5f, a.precursorIntensity);
        // -1 stands for no ion mobility in the block.
        assertEquals(-1f, a.precursorIonMobility);
        assertEquals(SearchParams.ActivationType.UNKNOWN, a.activationMethod);
        // The peaks come back sorted. 150.0 has zero intensity, and 1100.0 is above the singly
        // charged mass of 500.25 at charge 2, about 999.5, so both are gone.
        assertArrayEquals(new float[]{200.25f, 300.5f}, a.peakMz);
        assertArrayEquals(new float[]{10, 20}, a.peakIntensities);

        // The scan number comes from "Cmpd 42" when the title has no dotted form.
        assertEquals(42, b.scanNum);
        assertEquals(0, b.charge);
        assertEquals(2.0, b.retentionTime, 1e-12);
        assertEquals(600.3, b.selectedMz, 1e-12);
        // The mobility is read from the "1/K0=" part of the title.
        assertEquals(0.95f, b.precursorIonMobility);
        // At charge 4, 600.3 gives a singly charged mass of about 2398.2, so 1900 stays and 2500
        // is dropped.
        assertArrayEquals(new float[]{250f, 1900f}, b.peakMz);
        assertArrayEquals(new float[]{1, 3}, b.peakIntensities);
    }

    @Test
    void blockWithoutPeakLinesIsReadAsAnEmptySpectrum() throws Exception {
        Path mgf = Files.writeString(dir.resolve("run02.mgf"), "BEGIN IONS\nTITLE=run02.3.3.2\nPEPMASS=500.25\nEND IONS\n"
                + "BEGIN IONS\nTITLE=run02.4.4.2\nPEPMASS=500.25\n200.25 10\nEND IONS\n");
        List<Spectrum3> scans = load(mgf, new SearchParams(SyntheticData.params(dir).toString(), false));
        // The empty block still yields a spectrum, so both blocks are kept.
        assertEquals(2, scans.size());
        assertEquals(0, scans.get(0).peakMz.length);
        assertArrayEquals(new float[]{200.25f}, scans.get(1).peakMz);
    }
}
