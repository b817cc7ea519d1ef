// Stand-in for the umich.ms mzML reader: streams an mzML (or indexedmzML) file with StAX and builds
// scans with their metadata, precursor and peaks (base64, optionally zlib, 32- or 64-bit floats).
// Written from its callers.
package umich.ms.fileio.filetypes.mzml;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import umich.ms.util.ScanIdNum;

public class MZMLFile extends AbstractLCMSDataSource<ScanDefault> {
    /** Activation cvParams that are energies, not methods. */
    private static final Set<String> ACTIVATION_ENERGY_TERMS = Set.of(
            "MS:1000045", "MS:1000509", "MS:1000138", "MS:1002013", "MS:1002680");
    private static final Set<String> NUMPRESS_TERMS = Set.of(
            "MS:1002312", "MS:1002313", "MS:1002314", "MS:1002746", "MS:1002747", "MS:1002748");

    public MZMLFile(String path) {
        super(path);
    }

    /** A cvParam: accession, name, value and unit accession/name (either may be null). */
    private static final class Cv {
        final String acc, name, value, unitAcc, unitName;

        Cv(XMLStreamReader r) {
            acc = r.getAttributeValue(null, "accession");
            name = r.getAttributeValue(null, "name");
            value = r.getAttributeValue(null, "value");
            unitAcc = r.getAttributeValue(null, "unitAccession");
            unitName = r.getAttributeValue(null, "unitName");
        }

        double num() {
            return Double.parseDouble(value.trim());
        }
    }

    /** What is known about the spectrum being read. */
    private static final class SpecState {
        String id;
        int index;
        Integer msLevel;
        Boolean centroided;
        Double rt;
        Double im;
        String filter;
        final List<Double> cvs = new ArrayList<>(1);
        PrecursorInfo precursor;
        ActivationCVTerm activation;
        Double target, lowerOffset, upperOffset;
        double[] mzs, intensities;
        // binaryDataArray being read
        String arrayKind;
        int bits;
        boolean zlib;
    }

    @Override
    protected LCMSRunInfo parseRunInfo() throws IOException {
        return readRunInfo("sourceFile", "run", r -> new OriginalFile(r.getAttributeValue(null, "name"), r.getAttributeValue(null, "location")));
    }

    @Override
    protected List<ScanDefault> parseScans() throws IOException {
        return readXml("the scans", this::parse);
    }

    private List<ScanDefault> parse(XMLStreamReader r) throws XMLStreamException, IOException {
        List<ScanDefault> scans = new ArrayList<>();
        Map<String, List<Cv>> groups = new HashMap<>();
        Map<String, Integer> idToNum = new HashMap<>();
        Deque<String> ctx = new ArrayDeque<>();
        List<Cv> group = null;
        SpecState s = null;
        int counter = 0;
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.END_ELEMENT) {
                String el = r.getLocalName();
                if (!ctx.isEmpty() && ctx.peek().equals(el)) {
                    ctx.pop();
                }
                if (el.equals("referenceableParamGroup")) {
                    group = null;
                } else if (s != null && el.equals("precursor")) {
                    finishPrecursor(s);
                } else if (s != null && el.equals("binaryDataArray")) {
                    s.arrayKind = null;
                } else if (s != null && el.equals("spectrum")) {
                    ScanDefault scan = finishSpectrum(s);
                    counter++;
                    idToNum.put(s.id, scan.getNum());
                    scans.add(scan);
                    s = null;
                }
                continue;
            }
            if (ev != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String el = r.getLocalName();
            switch (el) {
                case "referenceableParamGroup":
                    group = new ArrayList<>();
                    groups.put(r.getAttributeValue(null, "id"), group);
                    break;
                case "spectrum":
                    s = new SpecState();
                    s.id = r.getAttributeValue(null, "id");
                    String idx = r.getAttributeValue(null, "index");
                    s.index = idx == null ? counter : Integer.parseInt(idx.trim());
                    break;
                case "precursor":
                    if (s != null && s.precursor == null) {
                        s.precursor = new PrecursorInfo();
                        String ref = r.getAttributeValue(null, "spectrumRef");
                        if (ref != null) {
                            s.precursor.setParentScanRefRaw(ref);
                            Integer parent = idToNum.get(ref);
                            if (parent == null) {
                                int n = ScanIdNum.getNumFromId(ref, Integer.MIN_VALUE);
                                parent = n == Integer.MIN_VALUE ? null : n;
                            }
                            s.precursor.setParentScanNum(parent);
                        }
                        ctx.push(el);
                    } else {
                        ctx.push("ignoredPrecursor");
                        skipElement(r, ctx);
                    }
                    break;
                case "isolationWindow":
                case "selectedIon":
                case "activation":
                    ctx.push(el);
                    break;
                case "binaryDataArray":
                    if (s != null) {
                        s.arrayKind = "";
                        s.bits = 0;
                        s.zlib = false;
                    }
                    ctx.push(el);
                    break;
                case "binary":
                    if (s != null && s.arrayKind != null) {
                        String text = r.getElementText();
                        readArray(s, text);
                    }
                    break;
                case "chromatogram":
                case "product":
                    ctx.push(el);
                    skipElement(r, ctx);
                    break;
                case "cvParam":
                    Cv cv = new Cv(r);
                    if (group != null) {
                        group.add(cv);
                    } else if (s != null) {
                        onCv(s, ctx.peek(), cv);
                    }
                    break;
                case "referenceableParamGroupRef":
                    if (s != null) {
                        List<Cv> g = groups.get(r.getAttributeValue(null, "ref"));
                        if (g != null) {
                            for (Cv c : g) {
                                onCv(s, ctx.peek(), c);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return scans;
    }

    /** Skips the element just opened (its name is on top of ctx), leaving the reader on its end tag. */
    private static void skipElement(XMLStreamReader r, Deque<String> ctx) throws XMLStreamException {
        int depth = 1;
        while (depth > 0 && r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        ctx.pop();
    }

    private static void onCv(SpecState s, String where, Cv cv) throws IOException {
        if (cv.acc == null) {
            return;
        }
        if ("binaryDataArray".equals(where)) {
            switch (cv.acc) {
                case "MS:1000514": s.arrayKind = "mz"; break;
                case "MS:1000515": s.arrayKind = "int"; break;
                case "MS:1000521": s.bits = 32; break;
                case "MS:1000523": s.bits = 64; break;
                case "MS:1000574": s.zlib = true; break;
                case "MS:1000576": s.zlib = false; break;
                default:
                    if (NUMPRESS_TERMS.contains(cv.acc)) {
                        throw new IOException("Spectrum " + s.id + " uses MS-Numpress compression, which this reader does not support");
                    }
            }
            return;
        }
        if ("activation".equals(where)) {
            if (!ACTIVATION_ENERGY_TERMS.contains(cv.acc)) {
                // The last method term wins, so a supplemental activation listed after the main one is reported.
                s.activation = new ActivationCVTerm(cv.acc, cv.name, cv.value == null ? "" : cv.value);
            }
            return;
        }
        if ("isolationWindow".equals(where)) {
            switch (cv.acc) {
                case "MS:1000827": s.target = cv.num(); break;
                case "MS:1000828": s.lowerOffset = cv.num(); break;
                case "MS:1000829": s.upperOffset = cv.num(); break;
                default: break;
            }
            return;
        }
        if ("selectedIon".equals(where) && s.precursor != null) {
            switch (cv.acc) {
                case "MS:1000744": s.precursor.setMzTargetMono(cv.num()); return;
                case "MS:1000041": s.precursor.setCharge((int) Math.round(cv.num())); return;
                case "MS:1000042": s.precursor.setIntensity(cv.num()); return;
                default: break; // ion mobility is taken below
            }
        }
        switch (cv.acc) {
            case "MS:1000511": s.msLevel = (int) Math.round(cv.num()); break;
            case "MS:1000579": if (s.msLevel == null) s.msLevel = 1; break;
            case "MS:1000127": s.centroided = Boolean.TRUE; break;
            case "MS:1000128": s.centroided = Boolean.FALSE; break;
            case "MS:1000016": s.rt = toMinutes(cv); break;
            case "MS:1000512": s.filter = cv.value; break;
            case "MS:1001581": s.cvs.add(cv.num()); break;
            case "MS:1002815": // inverse reduced ion mobility
            case "MS:1002476": // ion mobility drift time
                if (s.im == null) s.im = cv.num();
                break;
            default: break;
        }
    }

    private static double toMinutes(Cv cv) {
        double v = cv.num();
        String unit = (cv.unitAcc == null ? "" : cv.unitAcc) + " " + (cv.unitName == null ? "" : cv.unitName);
        if (unit.contains("UO:0000031") || unit.contains("minute")) {
            return v;
        }
        if (unit.contains("UO:0000028") || unit.contains("millisecond")) {
            return v / 60000.0;
        }
        return v / 60.0; // seconds, also when no unit is given
    }

    private static void readArray(SpecState s, String text) throws IOException {
        if (s.arrayKind.isEmpty()) {
            return; // an array other than m/z or intensity
        }
        double[] values = toDoubles(decodeBinary(text, s.zlib), s.bits, ByteOrder.LITTLE_ENDIAN);
        if (s.arrayKind.equals("mz")) {
            s.mzs = values;
        } else {
            s.intensities = values;
        }
    }

    private static void finishPrecursor(SpecState s) {
        PrecursorInfo p = s.precursor;
        if (s.target != null) {
            p.setMzTarget(s.target);
            if (s.lowerOffset != null && s.upperOffset != null) {
                p.setMzRangeStart(s.target - s.lowerOffset);
                p.setMzRangeEnd(s.target + s.upperOffset);
            }
        }
        if (s.activation != null) {
            ActivationInfo a = new ActivationInfo();
            a.setActivationMethod(s.activation);
            p.setActivationInfo(a);
        }
    }

    private static ScanDefault finishSpectrum(SpecState s) throws IOException {
        int msLevel = s.msLevel != null ? s.msLevel : (s.precursor != null ? 2 : 1);
        int num = ScanIdNum.getNumFromId(s.id, s.index + 1);
        ScanDefault scan = new ScanDefault(num, s.id, s.rt, msLevel, s.centroided);
        if (s.im != null) {
            scan.setIm(s.im);
        }
        scan.setFilterString(s.filter);
        scan.setCompensationVoltages(s.cvs);
        if (s.precursor != null) {
            if (msLevel > 1) {
                s.precursor.setPrecursorMsLevel(msLevel - 1);
            }
            scan.addPrecursor(s.precursor);
        }
        double[] mzs = s.mzs == null ? new double[0] : s.mzs;
        double[] ints = s.intensities == null ? new double[0] : s.intensities;
        if (mzs.length != ints.length) {
            throw new IOException("Spectrum " + s.id + " has " + mzs.length + " m/z values but " + ints.length + " intensities");
        }
        // The summary values are passed as 0 instead of being computed from the peaks, as the
        // library's mzML reader does. Nothing goes wrong only because this stub's SpectrumDefault
        // keeps none of them.
        scan.setSpectrum(new SpectrumDefault(mzs, ints, null, 0, 0, 0, 0, 0));
        return scan;
    }
}
