package umich.ms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.lcmsrun.OriginalFile;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

/** Reading, writing and re-reading through the stand-in spectrum file library. */
class StubIoTest {
    @TempDir
    Path dir;

    /** Base64 of the values as little- or big-endian 32- or 64-bit floats, zlib-compressed or not. */
    private static String encode(double[] v, int bits, ByteOrder order, boolean zlib) {
        ByteBuffer bb = ByteBuffer.allocate(v.length * bits / 8).order(order);
        for (double x : v) {
            if (bits == 32) bb.putFloat((float) x); else bb.putDouble(x);
        }
        byte[] bytes = bb.array();
        if (zlib) {
            Deflater d = new Deflater();
            d.setInput(bytes);
            d.finish();
            byte[] buf = new byte[bytes.length + 64];
            int n = d.deflate(buf);
            d.end();
            bytes = java.util.Arrays.copyOf(buf, n);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String array(String kind, double[] v, int bits, boolean zlib) {
        return "<binaryDataArray encodedLength=\"0\">"
                + "<cvParam cvRef=\"MS\" accession=\"" + (bits == 64 ? "MS:1000523\" name=\"64-bit float" : "MS:1000521\" name=\"32-bit float") + "\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"" + (zlib ? "MS:1000574\" name=\"zlib compression" : "MS:1000576\" name=\"no compression") + "\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"" + (kind.equals("mz") ? "MS:1000514\" name=\"m/z array" : "MS:1000515\" name=\"intensity array") + "\"/>"
                + "<binary>" + encode(v, bits, ByteOrder.LITTLE_ENDIAN, zlib) + "</binary></binaryDataArray>";
    }

    private static List<IScan> load(AbstractLCMSDataSource<?> source, LCMSDataSubset subset, boolean excludeEmpty) throws Exception {
        ScanCollectionDefault scans = new ScanCollectionDefault();
        scans.isAutoloadSpectra(true);
        source.setExcludeEmptyScans(excludeEmpty);
        scans.setDataSource(source);
        scans.loadData(subset);
        List<IScan> out = new ArrayList<>(scans.getMapNum2scan().values());
        source.close();
        return out;
    }

    @Test
    void readsMzml() throws Exception {
        String id1 = "controllerType=0 controllerNumber=1 scan=1";
        String mzml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<indexedmzML><mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">"
                + "<fileDescription><sourceFileList count=\"1\"><sourceFile id=\"RAW1\" name=\"run01.raw\" location=\"file:///C:/data\"/></sourceFileList></fileDescription>"
                + "<run id=\"run01\"><spectrumList count=\"3\">"
                + "<spectrum index=\"0\" id=\"" + id1 + "\" defaultArrayLength=\"3\">"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000511\" name=\"ms level\" value=\"1\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000128\" name=\"profile spectrum\"/>"
                + "<scanList count=\"1\"><scan><cvParam cvRef=\"MS\" accession=\"MS:1000016\" name=\"scan start time\" value=\"60\" unitAccession=\"UO:0000010\" unitName=\"second\"/></scan></scanList>"
                + "<binaryDataArrayList count=\"2\">" + array("mz", new double[]{400.0, 500.25, 600.5}, 64, true)
                + array("int", new double[]{10, 20, 30}, 32, true) + "</binaryDataArrayList></spectrum>"
                + "<spectrum index=\"1\" id=\"controllerType=0 controllerNumber=1 scan=2\" defaultArrayLength=\"2\">"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000511\" name=\"ms level\" value=\"2\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000127\" name=\"centroid spectrum\"/>"
                + "<scanList count=\"1\"><scan>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000016\" name=\"scan start time\" value=\"1.5\" unitAccession=\"UO:0000031\" unitName=\"minute\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000512\" name=\"filter string\" value=\"FTMS + c NSI d Full ms2 500.50@hcd30.00\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1001581\" name=\"FAIMS compensation voltage\" value=\"-45.0\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1002815\" name=\"inverse reduced ion mobility\" value=\"0.95\"/>"
                + "</scan></scanList>"
                + "<precursorList count=\"1\"><precursor spectrumRef=\"" + id1 + "\"><isolationWindow>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000827\" name=\"isolation window target m/z\" value=\"500.5\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000828\" name=\"isolation window lower offset\" value=\"0.75\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000829\" name=\"isolation window upper offset\" value=\"1.25\"/>"
                + "</isolationWindow><selectedIonList count=\"1\"><selectedIon>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"500.25\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000041\" name=\"charge state\" value=\"2\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000042\" name=\"peak intensity\" value=\"1000\"/>"
                + "</selectedIon></selectedIonList><activation>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000422\" name=\"beam-type collision-induced dissociation\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000045\" name=\"collision energy\" value=\"30\"/>"
                + "</activation></precursor></precursorList>"
                + "<binaryDataArrayList count=\"2\">" + array("mz", new double[]{150.5, 250.25}, 64, false)
                + array("int", new double[]{5, 7}, 32, false) + "</binaryDataArrayList></spectrum>"
                + "<spectrum index=\"2\" id=\"controllerType=0 controllerNumber=1 scan=3\" defaultArrayLength=\"0\">"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000511\" name=\"ms level\" value=\"2\"/>"
                + "<binaryDataArrayList count=\"2\">" + array("mz", new double[0], 64, true)
                + array("int", new double[0], 32, true) + "</binaryDataArrayList></spectrum>"
                + "</spectrumList></run></mzML></indexedmzML>\n";
        Path file = dir.resolve("run01.mzML");
        Files.write(file, mzml.getBytes(StandardCharsets.UTF_8));

        MZMLFile source = new MZMLFile(file.toString());
        List<OriginalFile> originals = source.fetchRunInfo().getOriginalFiles();
        assertEquals(1, originals.size());
        assertEquals("run01.raw", originals.get(0).name);
        assertEquals("file:///C:/data", originals.get(0).location);

        assertEquals(3, load(new MZMLFile(file.toString()), LCMSDataSubset.WHOLE_RUN, false).size());
        List<IScan> scans = load(source, LCMSDataSubset.WHOLE_RUN, true);
        assertEquals(2, scans.size());

        IScan ms1 = scans.get(0);
        assertEquals(1, ms1.getNum());
        assertEquals(1, ms1.getMsLevel());
        assertEquals(Boolean.FALSE, ms1.isCentroided());
        assertEquals(1.0, ms1.getRt(), 1e-12);
        assertNull(ms1.getPrecursor());
        assertNull(ms1.getIm());
        assertTrue(ms1.getCompensationVoltages().isEmpty());
        assertArrayEquals(new double[]{400.0, 500.25, 600.5}, ms1.fetchSpectrum().getMZs());
        assertArrayEquals(new double[]{10, 20, 30}, ms1.fetchSpectrum().getIntensities());

        IScan ms2 = scans.get(1);
        assertEquals(2, ms2.getNum());
        assertEquals("controllerType=0 controllerNumber=1 scan=2", ms2.getId());
        assertEquals(2, ms2.getMsLevel());
        assertEquals(Boolean.TRUE, ms2.isCentroided());
        assertEquals(1.5, ms2.getRt(), 1e-12);
        assertEquals(0.95, ms2.getIm(), 1e-12);
        assertEquals(List.of(-45.0), ms2.getCompensationVoltages());
        assertEquals("FTMS + c NSI d Full ms2 500.50@hcd30.00", ms2.getFilterString());
        PrecursorInfo p = ms2.getPrecursor();
        assertEquals(500.5, p.getMzTarget());
        assertEquals(500.25, p.getMzTargetMono());
        assertEquals(499.75, p.getMzRangeStart());
        assertEquals(501.75, p.getMzRangeEnd());
        assertEquals(2, p.getCharge());
        assertEquals(1000.0, p.getIntensity());
        assertEquals(1, p.getParentScanNum());
        assertEquals("beam-type collision-induced dissociation", p.getActivationInfo().getActivationMethod().name);
        assertArrayEquals(new double[]{150.5, 250.25}, ms2.fetchSpectrum().getMZs());
        assertArrayEquals(new double[]{5, 7}, ms2.fetchSpectrum().getIntensities());

        List<IScan> onlyMs2 = load(new MZMLFile(file.toString()), LCMSDataSubset.MS2_WITH_SPECTRA, true);
        assertEquals(1, onlyMs2.size());
        assertEquals(2, onlyMs2.get(0).getNum());
    }

    @Test
    void readsMzxml() throws Exception {
        String mzxml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
                + "<mzXML xmlns=\"http://sashimi.sourceforge.net/schema_revision/mzXML_3.2\"><msRun scanCount=\"2\">"
                + "<parentFile fileName=\"file://C:\\data\\run02.raw\" fileType=\"RAWData\" fileSha1=\"0\"/>"
                + "<scan num=\"1\" msLevel=\"1\" peaksCount=\"2\" retentionTime=\"PT60S\" centroided=\"0\">"
                + "<peaks precision=\"32\" byteOrder=\"network\" pairOrder=\"m/z-int\" compressionType=\"none\" compressedLen=\"0\">"
                + encode(new double[]{400.0, 10, 500.25, 20}, 32, ByteOrder.BIG_ENDIAN, false) + "</peaks>"
                + "<scan num=\"2\" msLevel=\"2\" peaksCount=\"2\" retentionTime=\"PT1M30S\" centroided=\"1\""
                + " filterLine=\"ITMS + c NSI d Full ms2 500.25@cid35.00\" compensationVoltage=\"-45\">"
                + "<precursorMz precursorScanNum=\"1\" precursorIntensity=\"1000\" precursorCharge=\"2\" activationMethod=\"CID\" windowWideness=\"2.0\">500.25</precursorMz>"
                + "<peaks precision=\"64\" byteOrder=\"network\" pairOrder=\"m/z-int\" compressionType=\"zlib\" compressedLen=\"0\">"
                + encode(new double[]{150.5, 5, 250.25, 7}, 64, ByteOrder.BIG_ENDIAN, true) + "</peaks>"
                + "</scan></scan></msRun></mzXML>\n";
        Path file = dir.resolve("run02.mzXML");
        Files.write(file, mzxml.getBytes(StandardCharsets.ISO_8859_1));

        MZXMLFile source = new MZXMLFile(file.toString());
        OriginalFile original = source.fetchRunInfo().getOriginalFiles().get(0);
        assertEquals("run02.raw", original.name);
        assertEquals("file://C:\\data", original.location);

        List<IScan> scans = load(source, LCMSDataSubset.WHOLE_RUN, true);
        assertEquals(2, scans.size());
        IScan ms1 = scans.get(0);
        assertEquals(1, ms1.getNum());
        assertEquals(Boolean.FALSE, ms1.isCentroided());
        assertEquals(1.0, ms1.getRt(), 1e-12);
        assertArrayEquals(new double[]{400.0, 500.25}, ms1.fetchSpectrum().getMZs());
        assertArrayEquals(new double[]{10, 20}, ms1.fetchSpectrum().getIntensities());

        IScan ms2 = scans.get(1);
        assertEquals(2, ms2.getNum());
        assertEquals(2, ms2.getMsLevel());
        assertEquals(1.5, ms2.getRt(), 1e-12);
        assertEquals(List.of(-45.0), ms2.getCompensationVoltages());
        assertEquals("ITMS + c NSI d Full ms2 500.25@cid35.00", ms2.getFilterString());
        PrecursorInfo p = ms2.getPrecursor();
        assertEquals(500.25, p.getMzTarget());
        assertEquals(499.25, p.getMzRangeStart());
        assertEquals(501.25, p.getMzRangeEnd());
        assertEquals(2, p.getCharge());
        assertEquals(1000.0, p.getIntensity());
        assertEquals(1, p.getParentScanNum());
        assertEquals("collision-induced dissociation", p.getActivationInfo().getActivationMethod().name);
        assertArrayEquals(new double[]{150.5, 250.25}, ms2.fetchSpectrum().getMZs());
        assertArrayEquals(new double[]{5, 7}, ms2.fetchSpectrum().getIntensities());
    }

    private static ScanDefault scan(int num, int msLevel, double rt, double[] mzs, double[] ints) {
        ScanDefault s = new ScanDefault(num, "controllerType=0 controllerNumber=1 scan=" + num, rt, msLevel, true);
        s.setSpectrum(new SpectrumDefault(mzs, ints, null, 0, 0, 0, 0, 0));
        s.setIm(-1);
        s.setCompensationVoltages(new ArrayList<>(List.of(-40.0)));
        s.setFilterString("");
        return s;
    }

    @Test
    void mzmlWriterOutputReadsBack() throws Exception {
        ScanDefault ms1 = scan(1, 1, 0.5, new double[]{300.125, 400.0}, new double[]{1, 2});
        ScanDefault ms2 = scan(7, 2, 0.75, new double[]{120.0625, 130.5, 140.25}, new double[]{3.5, 0, 9});
        ms2.setMetaExtraInfo(Map.of("uncalibrated precursor mz", "600.3"));
        PrecursorInfo p = new PrecursorInfo();
        p.setParentScanNum(1);
        p.setParentScanRefRaw("controllerType=0 controllerNumber=1 scan=1");
        p.setMzRangeStart(599.5);
        p.setMzRangeEnd(601.5);
        p.setMzTarget(600.5);
        p.setMzTargetMono(600.25);
        p.setCharge(3);
        p.setIntensity(1234.5f);
        p.setPrecursorMsLevel(1);
        ActivationInfo a = new ActivationInfo();
        a.setActivationMethod(new ActivationCVTerm("MS:1000598", "electron transfer dissociation", ""));
        p.setActivationInfo(a);
        ms2.addPrecursor(p);

        MZMLWriter.ProcessingMethod method = new MZMLWriter.ProcessingMethod(0, "writer");
        method.addParams("conversion", "");
        method.addCvParams(PSIMSCV.MS_CALIBRATION_SPECTRUM);
        List<MZMLWriter.ProcessingMethodType> methods = new ArrayList<>(List.of(method.processingMethodType));
        Map<String, Instrument> instruments = new HashMap<>();
        instruments.put("unknown", new Instrument());
        Path out = dir.resolve("out.mzML");
        new MZMLWriter(List.of(new MsSoftware("writer", "1.0")), "writer", methods, 2, true)
                .writeMzML(dir.resolve("run03.raw").toString(), "run03", "MS:1000768", new IScan[]{ms1, ms2}, out.toString(), null, instruments);

        MZMLFile source = new MZMLFile(out.toString());
        assertEquals("run03.raw", source.fetchRunInfo().getOriginalFiles().get(0).name);
        List<IScan> back = load(source, LCMSDataSubset.WHOLE_RUN, true);
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            IScan want = i == 0 ? ms1 : ms2, got = back.get(i);
            assertEquals(want.getNum(), got.getNum());
            assertEquals(want.getId(), got.getId());
            assertEquals(want.getMsLevel(), got.getMsLevel());
            assertEquals(Boolean.TRUE, got.isCentroided());
            assertEquals(want.getRt(), got.getRt());
            assertEquals(want.getIm(), got.getIm());
            assertEquals(want.getCompensationVoltages(), got.getCompensationVoltages());
            assertArrayEquals(want.fetchSpectrum().getMZs(), got.fetchSpectrum().getMZs());
            assertArrayEquals(want.fetchSpectrum().getIntensities(), got.fetchSpectrum().getIntensities());
        }
        assertNull(back.get(0).getPrecursor());
        PrecursorInfo q = back.get(1).getPrecursor();
        assertEquals(1, q.getParentScanNum());
        assertEquals(599.5, q.getMzRangeStart());
        assertEquals(601.5, q.getMzRangeEnd());
        assertEquals(600.5, q.getMzTarget());
        assertEquals(600.25, q.getMzTargetMono());
        assertEquals(3, q.getCharge());
        assertEquals(1234.5, q.getIntensity());
        assertEquals("electron transfer dissociation", q.getActivationInfo().getActivationMethod().name);
    }

    @Test
    void mzbinRoundTrip() throws Exception {
        MZBINFile.MZBINSpectrum late = new MZBINFile.MZBINSpectrum(5, "scan=5", 2, 12.5f, -1f, 2, 3, 700.5, 55f,
                699.5, 701.5, 4, 0, 0, 0, 0, -45, 700.25, 1, 0.9f, new double[]{100.125, 200.5}, new float[]{1.5f, 2.5f});
        MZBINFile.MZBINSpectrum early = new MZBINFile.MZBINSpectrum(9, null, 1, 3.25f, 650.1f, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1f, new double[]{400.0}, new float[]{9f});
        List<MZBINFile.MZBINSpectrum> list = new ArrayList<>(List.of(late, early));
        Collections.sort(list);
        assertEquals(9, list.get(0).scanNum);
        Path file = dir.resolve("run.mzBIN");
        new MZBINFile(file.toString(), list, "v1", Timsdata.getLoadedLibName()).writeMZBIN();

        List<MZBINFile.MZBINSpectrum> back = new MZBINFile(1, file.toFile(), true).specs;
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            MZBINFile.MZBINSpectrum w = list.get(i), g = back.get(i);
            assertEquals(w.scanNum, g.scanNum);
            assertEquals(w.id, g.id);
            assertEquals(w.retentionTime, g.retentionTime);
            assertEquals(w.uncalibratedPrecursorMz, g.uncalibratedPrecursorMz);
            assertEquals(w.msLevel, g.msLevel);
            assertEquals(w.charge, g.charge);
            assertEquals(w.isolatedMz, g.isolatedMz);
            assertEquals(w.precursorInt, g.precursorInt);
            assertEquals(w.isolationWindowLow, g.isolationWindowLow);
            assertEquals(w.isolationWindowHigh, g.isolationWindowHigh);
            assertEquals(w.parentScan, g.parentScan);
            assertEquals(w.compensationVoltage, g.compensationVoltage);
            assertEquals(w.selectedMz, g.selectedMz);
            assertEquals(w.activationMethod, g.activationMethod);
            assertEquals(w.precursorIM, g.precursorIM);
            assertArrayEquals(w.peakMZ, g.peakMZ);
            assertArrayEquals(w.peakInt, g.peakInt);
        }
    }

    @Test
    void vendorFormatsNeedTheVendorLibrary() {
        assertNull(Timsdata.getLoadedLibName());
        assertThrows(UnsupportedOperationException.class, () -> new ThermoRawFile(dir.resolve("x.raw").toString()));
    }
}
