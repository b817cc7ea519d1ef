// Stand-in for the umich.ms mzXML reader: streams an mzXML file with StAX (nested scans allowed) and
// builds scans with their metadata, precursor and peaks (base64, network byte order, m/z-intensity
// pairs, optionally zlib, 32- or 64-bit floats). Written from its callers.
package umich.ms.fileio.filetypes.mzxml;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import umich.ms.datatypes.lcmsrun.LCMSRunInfo;
import umich.ms.datatypes.lcmsrun.OriginalFile;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;

public class MZXMLFile extends AbstractLCMSDataSource<ScanDefault> {
    private static final Pattern DURATION = Pattern.compile(
            "-?P(?:(\\d+(?:\\.\\d*)?)D)?(?:T(?:(\\d+(?:\\.\\d*)?)H)?(?:(\\d+(?:\\.\\d*)?)M)?(?:(\\d+(?:\\.\\d*)?)S)?)?");

    public MZXMLFile(String path) {
        super(path);
    }

    @Override
    protected LCMSRunInfo parseRunInfo() throws IOException {
        return readRunInfo("parentFile", "scan", r -> splitFileName(r.getAttributeValue(null, "fileName")));
    }

    /** "file://C:\data\run.raw" becomes name "run.raw" and location "file://C:\data". */
    private static OriginalFile splitFileName(String fileName) {
        if (fileName == null) {
            return new OriginalFile("", "");
        }
        String f = fileName;
        while (f.length() > 1 && (f.endsWith("/") || f.endsWith("\\"))) {
            f = f.substring(0, f.length() - 1);
        }
        int cut = Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\'));
        return cut < 0 ? new OriginalFile(f, "") : new OriginalFile(f.substring(cut + 1), f.substring(0, cut));
    }

    @Override
    protected List<ScanDefault> parseScans() throws IOException {
        return readXml("the scans", MZXMLFile::parse);
    }

    private static List<ScanDefault> parse(XMLStreamReader r) throws XMLStreamException, IOException {
        List<ScanDefault> scans = new ArrayList<>();
        // scans being read; nested scans are read on a stack
        Deque<ScanDefault> open = new ArrayDeque<>();
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("scan")) {
                ScanDefault scan = open.pop();
                if (scan.fetchSpectrum() == null) {
                    scan.setSpectrum(new SpectrumDefault(new double[0], new double[0], null, 0, 0, 0, 0, 0));
                }
                scans.add(scan);
                continue;
            }
            if (ev != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (r.getLocalName()) {
                case "scan":
                    open.push(startScan(r));
                    break;
                case "precursorMz":
                    if (!open.isEmpty() && open.peek().getPrecursor() == null) {
                        open.peek().addPrecursor(readPrecursor(r, open.peek().getMsLevel()));
                    }
                    break;
                case "peaks":
                    if (!open.isEmpty()) {
                        readPeaks(r, open.peek());
                    }
                    break;
                default:
                    break;
            }
        }
        return scans;
    }

    private static ScanDefault startScan(XMLStreamReader r) {
        int num = Integer.parseInt(r.getAttributeValue(null, "num").trim());
        String level = r.getAttributeValue(null, "msLevel");
        String centroid = r.getAttributeValue(null, "centroided");
        Boolean centroided = centroid == null ? null : (centroid.trim().equals("1") || centroid.trim().equalsIgnoreCase("true"));
        String rt = r.getAttributeValue(null, "retentionTime");
        ScanDefault scan = new ScanDefault(num, "scan=" + num, rt == null ? null : durationToMinutes(rt),
                level == null ? 1 : Integer.parseInt(level.trim()), centroided);
        scan.setFilterString(r.getAttributeValue(null, "filterLine"));
        String cv = r.getAttributeValue(null, "compensationVoltage");
        List<Double> cvs = new ArrayList<>(1);
        if (cv != null && !cv.isBlank()) {
            cvs.add(Double.parseDouble(cv.trim()));
        }
        scan.setCompensationVoltages(cvs);
        return scan;
    }

    /** xs:duration such as "PT90.5S" or "PT1M30.5S", in minutes. */
    static double durationToMinutes(String d) {
        Matcher m = DURATION.matcher(d.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a retention time duration: " + d);
        }
        double[] perMinute = {24 * 60, 60, 1, 1.0 / 60};
        double minutes = 0;
        for (int g = 1; g <= 4; g++) {
            if (m.group(g) != null) {
                minutes += Double.parseDouble(m.group(g)) * perMinute[g - 1];
            }
        }
        return d.trim().startsWith("-") ? -minutes : minutes;
    }

    private static PrecursorInfo readPrecursor(XMLStreamReader r, Integer msLevel) throws XMLStreamException {
        String parent = r.getAttributeValue(null, "precursorScanNum");
        String intensity = r.getAttributeValue(null, "precursorIntensity");
        String charge = r.getAttributeValue(null, "precursorCharge");
        String activation = r.getAttributeValue(null, "activationMethod");
        String width = r.getAttributeValue(null, "windowWideness");
        double mz = Double.parseDouble(r.getElementText().trim());
        PrecursorInfo p = new PrecursorInfo();
        // mzXML gives one precursor m/z; it serves as both the isolation target and the selected ion.
        p.setMzTarget(mz);
        p.setMzTargetMono(mz);
        if (parent != null && !parent.isBlank()) {
            p.setParentScanNum(Integer.parseInt(parent.trim()));
            p.setParentScanRefRaw("scan=" + parent.trim());
        }
        if (intensity != null && !intensity.isBlank()) {
            p.setIntensity(Double.parseDouble(intensity.trim()));
        }
        if (charge != null && !charge.isBlank()) {
            p.setCharge(Integer.parseInt(charge.trim()));
        }
        if (width != null && !width.isBlank()) {
            double half = Double.parseDouble(width.trim()) / 2;
            p.setMzRangeStart(mz - half);
            p.setMzRangeEnd(mz + half);
        }
        if (activation != null && !activation.isBlank()) {
            ActivationInfo a = new ActivationInfo();
            a.setActivationMethod(activationTerm(activation.trim()));
            p.setActivationInfo(a);
        }
        if (msLevel != null && msLevel > 1) {
            p.setPrecursorMsLevel(msLevel - 1);
        }
        return p;
    }

    /** mzXML activation names mapped to their PSI-MS terms; other names are kept as given. */
    private static ActivationCVTerm activationTerm(String method) {
        switch (method.toUpperCase(Locale.ROOT)) {
            case "CID": return new ActivationCVTerm("MS:1000133", "collision-induced dissociation", "");
            case "HCD": return new ActivationCVTerm("MS:1000422", "beam-type collision-induced dissociation", "");
            case "ETD": return new ActivationCVTerm("MS:1000598", "electron transfer dissociation", "");
            case "ECD": return new ActivationCVTerm("MS:1000250", "electron capture dissociation", "");
            default: return new ActivationCVTerm("", method, "");
        }
    }

    private static void readPeaks(XMLStreamReader r, ScanDefault scan) throws XMLStreamException, IOException {
        String precision = r.getAttributeValue(null, "precision");
        String order = r.getAttributeValue(null, "byteOrder");
        String pairs = r.getAttributeValue(null, "pairOrder");
        if (pairs == null) {
            pairs = r.getAttributeValue(null, "contentType");
        }
        String compression = r.getAttributeValue(null, "compressionType");
        int bits = precision == null ? 32 : Integer.parseInt(precision.trim());
        if (pairs != null && !pairs.trim().equals("m/z-int")) {
            throw new IOException("Scan " + scan.getNum() + ": unsupported peak pair order " + pairs);
        }
        boolean zlib = compression != null && compression.trim().equalsIgnoreCase("zlib");
        if (compression != null && !zlib && !compression.trim().equalsIgnoreCase("none")) {
            throw new IOException("Scan " + scan.getNum() + ": unsupported peak compression " + compression);
        }
        ByteOrder bo = order == null || order.trim().equals("network") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        double[] both = toDoubles(decodeBinary(r.getElementText(), zlib), bits, bo);
        if (both.length % 2 != 0) {
            throw new IOException("Scan " + scan.getNum() + ": odd number of values in m/z-intensity pairs");
        }
        double[] mzs = new double[both.length / 2];
        double[] ints = new double[mzs.length];
        for (int i = 0; i < mzs.length; i++) {
            mzs[i] = both[2 * i];
            ints[i] = both[2 * i + 1];
        }
        scan.setSpectrum(new SpectrumDefault(mzs, ints, null, 0, 0, 0, 0, 0));
    }
}
