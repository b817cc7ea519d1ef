// Stand-in for the umich.ms mzML writer: writes scans (metadata, precursor, peaks as base64 64-bit
// floats, zlib-compressed or not) to an mzML 1.1 file that MZMLFile reads back. Written from its callers.
package umich.ms.fileio.filetypes.mzml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;

public final class MZMLWriter {
    /** Builder of one processingMethod of the dataProcessing section. */
    public static final class ProcessingMethod {
        public final ProcessingMethodType processingMethodType;

        public ProcessingMethod(int order, String softwareRef) {
            processingMethodType = new ProcessingMethodType(order, softwareRef);
        }

        /** Adds a userParam. */
        public void addParams(String name, String value) {
            processingMethodType.userParams.add(new String[]{name, value});
        }

        /** Adds a cvParam. */
        public void addCvParams(PSIMSCV term) {
            processingMethodType.cvParams.add(term);
        }
    }

    /** The data of one processingMethod element. */
    public static final class ProcessingMethodType {
        final int order;
        final String softwareRef;
        final List<PSIMSCV> cvParams = new ArrayList<>();
        final List<String[]> userParams = new ArrayList<>();

        ProcessingMethodType(int order, String softwareRef) {
            this.order = order;
            this.softwareRef = softwareRef;
        }
    }

    private final List<MsSoftware> software;
    private final String dataProcessingId;
    private final List<ProcessingMethodType> methods;
    private final boolean zlib;

    /**
     * @param dataProcessingId id of the dataProcessing element that every spectrum refers to
     * @param numThreads accepted for the callers; this stand-in writes on the calling thread
     * @param zlib whether peak arrays are zlib-compressed
     */
    public MZMLWriter(List<MsSoftware> software, String dataProcessingId, List<ProcessingMethodType> methods,
                      int numThreads, boolean zlib) {
        this.software = software == null ? Collections.emptyList() : software;
        this.dataProcessingId = dataProcessingId;
        this.methods = methods == null ? Collections.emptyList() : methods;
        this.zlib = zlib;
    }

    /**
     * Writes the scans, in the given order, to outPath.
     *
     * @param sourcePath the data file the scans came from; listed as the sourceFile (a folder data
     *                   set is its own location, a file is listed by name within its folder)
     * @param runId id of the run element
     * @param nativeIdFormat accession of the native id format term, e.g. "MS:1000768"
     * @param scans scans to write; a scan's id is written as is ("scan=NUM" when it has none), so
     *              MZMLFile gives back its number when the id carries "scan=NUM"
     * @param outPath the mzML file to write
     * @param unused callers pass null; not used
     * @param instruments one instrumentConfiguration is written per key
     */
    public void writeMzML(String sourcePath, String runId, String nativeIdFormat, IScan[] scans, String outPath,
                          Object unused, Map<String, Instrument> instruments) throws IOException {
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(Paths.get(outPath)), 1 << 16)) {
            XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            write(w, sourcePath, runId, nativeIdFormat, scans, instruments);
            w.close();
        } catch (XMLStreamException e) {
            throw new IOException("Could not write mzML file " + outPath + ": " + e.getMessage(), e);
        }
    }

    private void write(XMLStreamWriter w, String sourcePath, String runId, String nativeIdFormat, IScan[] scans,
                       Map<String, Instrument> instruments) throws XMLStreamException, IOException {
        w.writeStartDocument("UTF-8", "1.0");
        w.writeCharacters("\n");
        w.writeStartElement("mzML");
        w.writeDefaultNamespace("http://psi.hupo.org/ms/mzml");
        w.writeAttribute("version", "1.1.0");
        w.writeCharacters("\n");

        w.writeStartElement("cvList");
        w.writeAttribute("count", "2");
        cvDef(w, "MS", "Proteomics Standards Initiative Mass Spectrometry Ontology", "psi-ms.obo");
        cvDef(w, "UO", "Unit Ontology", "unit.obo");
        w.writeEndElement();

        w.writeStartElement("fileDescription");
        w.writeStartElement("fileContent");
        cv(w, "MS:1000579", "MS1 spectrum", "");
        cv(w, "MS:1000580", "MSn spectrum", "");
        w.writeEndElement();
        if (sourcePath != null) {
            File src = new File(sourcePath);
            String location = src.isDirectory() ? src.getAbsolutePath()
                    : (src.getAbsoluteFile().getParent() == null ? "" : src.getAbsoluteFile().getParent());
            w.writeStartElement("sourceFileList");
            w.writeAttribute("count", "1");
            w.writeStartElement("sourceFile");
            w.writeAttribute("id", "SF1");
            w.writeAttribute("name", src.getName());
            w.writeAttribute("location", new File(location).toURI().toString().replaceAll("/$", ""));
            if (nativeIdFormat != null) {
                cv(w, nativeIdFormat, "native spectrum identifier format", "");
            }
            w.writeEndElement();
            w.writeEndElement();
        }
        w.writeEndElement();

        w.writeStartElement("softwareList");
        w.writeAttribute("count", String.valueOf(software.size()));
        for (MsSoftware sw : software) {
            w.writeStartElement("software");
            w.writeAttribute("id", sw.name);
            w.writeAttribute("version", sw.version == null ? "" : sw.version);
            w.writeEndElement();
        }
        w.writeEndElement();

        String firstInstrument = null;
        if (instruments != null && !instruments.isEmpty()) {
            w.writeStartElement("instrumentConfigurationList");
            w.writeAttribute("count", String.valueOf(instruments.size()));
            for (String id : instruments.keySet()) {
                firstInstrument = firstInstrument == null ? id : firstInstrument;
                w.writeEmptyElement("instrumentConfiguration");
                w.writeAttribute("id", id);
            }
            w.writeEndElement();
        }

        w.writeStartElement("dataProcessingList");
        w.writeAttribute("count", "1");
        w.writeStartElement("dataProcessing");
        w.writeAttribute("id", dataProcessingId);
        for (ProcessingMethodType m : methods) {
            w.writeStartElement("processingMethod");
            w.writeAttribute("order", String.valueOf(m.order));
            w.writeAttribute("softwareRef", m.softwareRef);
            for (PSIMSCV term : m.cvParams) {
                cv(w, term.accession, term.termName, "");
            }
            for (String[] p : m.userParams) {
                userParam(w, p[0], p[1]);
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndElement();
        w.writeCharacters("\n");

        w.writeStartElement("run");
        w.writeAttribute("id", runId == null ? "run" : runId);
        if (firstInstrument != null) {
            w.writeAttribute("defaultInstrumentConfigurationRef", firstInstrument);
        }
        w.writeStartElement("spectrumList");
        w.writeAttribute("count", String.valueOf(scans.length));
        w.writeAttribute("defaultDataProcessingRef", dataProcessingId);
        w.writeCharacters("\n");
        for (int i = 0; i < scans.length; i++) {
            writeSpectrum(w, i, scans[i]);
            w.writeCharacters("\n");
        }
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndElement();
        w.writeCharacters("\n");
        w.writeEndDocument();
    }

    private void writeSpectrum(XMLStreamWriter w, int index, IScan scan) throws XMLStreamException, IOException {
        ISpectrum spec = scan.fetchSpectrum();
        double[] mzs = spec == null ? new double[0] : spec.getMZs();
        double[] ints = spec == null ? new double[0] : spec.getIntensities();
        ScanDefault sd = scan instanceof ScanDefault ? (ScanDefault) scan : null;
        int msLevel = scan.getMsLevel() == null ? 1 : scan.getMsLevel();

        w.writeStartElement("spectrum");
        w.writeAttribute("index", String.valueOf(index));
        w.writeAttribute("id", scan.getId() == null || scan.getId().isBlank() ? "scan=" + scan.getNum() : scan.getId());
        w.writeAttribute("defaultArrayLength", String.valueOf(mzs.length));
        cv(w, "MS:1000511", "ms level", String.valueOf(msLevel));
        cv(w, msLevel == 1 ? "MS:1000579" : "MS:1000580", msLevel == 1 ? "MS1 spectrum" : "MSn spectrum", "");
        if (scan.isCentroided() != null) {
            cv(w, scan.isCentroided() ? "MS:1000127" : "MS:1000128", scan.isCentroided() ? "centroid spectrum" : "profile spectrum", "");
        }
        if (sd != null) {
            if (sd.getPolarity() == Polarity.POSITIVE) {
                cv(w, "MS:1000130", "positive scan", "");
            }
            optCv(w, "MS:1000285", "total ion current", sd.getTic());
            optCv(w, "MS:1000504", "base peak m/z", sd.getBasePeakMz());
            optCv(w, "MS:1000505", "base peak intensity", sd.getBasePeakIntensity());
            for (Map.Entry<String, String> e : sd.getMetaExtraInfo().entrySet()) {
                userParam(w, e.getKey(), e.getValue());
            }
        }
        if (mzs.length > 0) {
            cv(w, "MS:1000528", "lowest observed m/z", String.valueOf(min(mzs)));
            cv(w, "MS:1000527", "highest observed m/z", String.valueOf(max(mzs)));
        }

        w.writeStartElement("scanList");
        w.writeAttribute("count", "1");
        cv(w, "MS:1000795", "no combination", "");
        w.writeStartElement("scan");
        if (scan.getRt() != null) {
            w.writeEmptyElement("cvParam");
            cvAttrs(w, "MS:1000016", "scan start time", String.valueOf(scan.getRt()));
            w.writeAttribute("unitCvRef", "UO");
            w.writeAttribute("unitAccession", "UO:0000031");
            w.writeAttribute("unitName", "minute");
        }
        if (scan.getFilterString() != null) {
            cv(w, "MS:1000512", "filter string", scan.getFilterString());
        }
        for (Double v : scan.getCompensationVoltages()) {
            cv(w, "MS:1001581", "FAIMS compensation voltage", String.valueOf(v));
        }
        if (scan.getIm() != null) {
            cv(w, "MS:1002815", "inverse reduced ion mobility", String.valueOf(scan.getIm()));
        }
        if (sd != null && sd.getScanMzWindowLower() != null && sd.getScanMzWindowUpper() != null) {
            w.writeStartElement("scanWindowList");
            w.writeAttribute("count", "1");
            w.writeStartElement("scanWindow");
            cv(w, "MS:1000501", "scan window lower limit", String.valueOf(sd.getScanMzWindowLower()));
            cv(w, "MS:1000500", "scan window upper limit", String.valueOf(sd.getScanMzWindowUpper()));
            w.writeEndElement();
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndElement();

        PrecursorInfo p = scan.getPrecursor();
        if (p != null) {
            writePrecursor(w, p);
        }

        w.writeStartElement("binaryDataArrayList");
        w.writeAttribute("count", "2");
        writeArray(w, mzs, "MS:1000514", "m/z array");
        writeArray(w, ints, "MS:1000515", "intensity array");
        w.writeEndElement();
        w.writeEndElement();
    }

    private static void writePrecursor(XMLStreamWriter w, PrecursorInfo p) throws XMLStreamException {
        w.writeStartElement("precursorList");
        w.writeAttribute("count", "1");
        w.writeStartElement("precursor");
        if (p.getParentScanRefRaw() != null) {
            w.writeAttribute("spectrumRef", p.getParentScanRefRaw());
        }
        Double lo = p.getMzRangeStart(), hi = p.getMzRangeEnd();
        // Without a target, a window is written around its midpoint.
        Double target = p.getMzTarget() != null ? p.getMzTarget() : (lo != null && hi != null ? (lo + hi) / 2 : null);
        if (target != null) {
            w.writeStartElement("isolationWindow");
            cv(w, "MS:1000827", "isolation window target m/z", String.valueOf(target));
            if (lo != null && hi != null) {
                cv(w, "MS:1000828", "isolation window lower offset", String.valueOf(target - lo));
                cv(w, "MS:1000829", "isolation window upper offset", String.valueOf(hi - target));
            }
            w.writeEndElement();
        }
        if (p.getMzTargetMono() != null || p.getCharge() != null || p.getIntensity() != null) {
            w.writeStartElement("selectedIonList");
            w.writeAttribute("count", "1");
            w.writeStartElement("selectedIon");
            optCv(w, "MS:1000744", "selected ion m/z", p.getMzTargetMono());
            if (p.getCharge() != null) {
                cv(w, "MS:1000041", "charge state", String.valueOf(p.getCharge()));
            }
            optCv(w, "MS:1000042", "peak intensity", p.getIntensity());
            w.writeEndElement();
            w.writeEndElement();
        }
        w.writeStartElement("activation");
        ActivationCVTerm a = p.getActivationInfo() == null ? null : p.getActivationInfo().getActivationMethod();
        if (a != null) {
            cv(w, a.accession, a.name, a.value == null ? "" : a.value);
        }
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndElement();
    }

    private void writeArray(XMLStreamWriter w, double[] values, String acc, String name) throws XMLStreamException, IOException {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) {
            bb.putDouble(v);
        }
        byte[] bytes = bb.array();
        if (zlib) {
            bytes = deflate(bytes);
        }
        String text = Base64.getEncoder().encodeToString(bytes);
        w.writeStartElement("binaryDataArray");
        w.writeAttribute("encodedLength", String.valueOf(text.length()));
        cv(w, "MS:1000523", "64-bit float", "");
        if (zlib) {
            cv(w, "MS:1000574", "zlib compression", "");
        } else {
            cv(w, "MS:1000576", "no compression", "");
        }
        cv(w, acc, name, "");
        w.writeStartElement("binary");
        w.writeCharacters(text);
        w.writeEndElement();
        w.writeEndElement();
    }

    private static byte[] deflate(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(in);
        }
        return out.toByteArray();
    }

    private static double min(double[] a) {
        double m = a[0];
        for (double v : a) m = Math.min(m, v);
        return m;
    }

    private static double max(double[] a) {
        double m = a[0];
        for (double v : a) m = Math.max(m, v);
        return m;
    }

    private static void cvDef(XMLStreamWriter w, String id, String fullName, String uri) throws XMLStreamException {
        w.writeEmptyElement("cv");
        w.writeAttribute("id", id);
        w.writeAttribute("fullName", fullName);
        w.writeAttribute("URI", uri);
    }

    private static void cv(XMLStreamWriter w, String acc, String name, String value) throws XMLStreamException {
        w.writeEmptyElement("cvParam");
        cvAttrs(w, acc, name, value);
    }

    private static void optCv(XMLStreamWriter w, String acc, String name, Double value) throws XMLStreamException {
        if (value != null) {
            cv(w, acc, name, String.valueOf(value));
        }
    }

    private static void cvAttrs(XMLStreamWriter w, String acc, String name, String value) throws XMLStreamException {
        w.writeAttribute("cvRef", acc.contains(":") ? acc.substring(0, acc.indexOf(':')) : "MS");
        w.writeAttribute("accession", acc);
        w.writeAttribute("name", name == null ? "" : name);
        w.writeAttribute("value", value == null ? "" : value);
    }

    private static void userParam(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        w.writeEmptyElement("userParam");
        w.writeAttribute("name", name);
        w.writeAttribute("value", value == null ? "" : value);
    }
}
