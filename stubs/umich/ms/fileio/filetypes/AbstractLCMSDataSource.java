// Stand-in for the umich.ms base of LC-MS file readers (mzML, mzXML, vendor formats). Written from
// its callers. A source parses its whole file in one streaming pass when a scan collection loads it.
package umich.ms.fileio.filetypes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.zip.InflaterInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.lcmsrun.LCMSRunInfo;
import umich.ms.datatypes.lcmsrun.OriginalFile;
import umich.ms.datatypes.scan.IScan;

/**
 * @param <S> the scan type the source produces
 */
public abstract class AbstractLCMSDataSource<S extends IScan> {
    protected final String path;
    private boolean excludeEmptyScans;
    private LCMSRunInfo runInfo;

    protected AbstractLCMSDataSource(String path) {
        this.path = path;
    }

    /** With true, scans without peaks are left out of a load. */
    public void setExcludeEmptyScans(boolean excludeEmptyScans) {
        this.excludeEmptyScans = excludeEmptyScans;
    }

    /** Accepted for the callers; this stand-in parses on one thread. */
    public void setNumThreadsForParsing(int numThreads) {
    }

    /** Accepted for the callers; this stand-in parses in one pass without a time limit. */
    public void setParsingTimeout(int seconds) {
    }

    /** The run header (original files), read once and kept. */
    public LCMSRunInfo fetchRunInfo() throws IOException {
        if (runInfo == null) {
            runInfo = parseRunInfo();
        }
        return runInfo;
    }

    /** Nothing stays open between loads, so there is nothing to release. */
    public void close() {
    }

    /** Reads the scans of the subset, in file order, leaving out empty ones when asked to. */
    public List<S> readScans(LCMSDataSubset subset) throws IOException {
        // The whole file is parsed, and every scan's peaks are held in memory, before the subset
        // is applied, so a narrow subset saves no reading time or memory here; the library's
        // readers parse only the spectra the subset asks for.
        List<S> all = parseScans();
        List<S> kept = new ArrayList<>(all.size());
        for (S scan : all) {
            // Only the MS2_WITH_SPECTRA constant narrows the result, and it also drops scans with
            // no MS level. Any other subset keeps every scan, whatever MS levels or scan-number
            // range it names, whereas the library filters by the subset's levels and range.
            if (subset == LCMSDataSubset.MS2_WITH_SPECTRA && (scan.getMsLevel() == null || scan.getMsLevel() != 2)) {
                continue;
            }
            if (excludeEmptyScans && (scan.fetchSpectrum() == null || scan.fetchSpectrum().getMZs().length == 0)) {
                continue;
            }
            kept.add(scan);
        }
        return kept;
    }

    /** Reads the header of the file. */
    protected abstract LCMSRunInfo parseRunInfo() throws IOException;

    /** Reads every scan of the file with its peaks, in file order. */
    protected abstract List<S> parseScans() throws IOException;

    // Helpers shared by the XML readers.

    /** A pass over the file's XML. */
    protected interface XmlPass<T> {
        T read(XMLStreamReader r) throws XMLStreamException, IOException;
    }

    /** Runs one streaming pass over the file; what names the part being read in an error. */
    protected <T> T readXml(String what, XmlPass<T> pass) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(Paths.get(path)), 1 << 16)) {
            XMLStreamReader r = xmlInputFactory().createXMLStreamReader(in);
            try {
                return pass.read(r);
            } finally {
                r.close();
            }
        } catch (XMLStreamException | RuntimeException e) {
            throw new IOException("Could not read " + what + " of " + path + ": " + e.getMessage(), e);
        }
    }

    /** The header's original files: one per fileElement, read up to the first stopElement. */
    protected LCMSRunInfo readRunInfo(String fileElement, String stopElement, Function<XMLStreamReader, OriginalFile> file) throws IOException {
        return new LCMSRunInfo(readXml("the header", r -> {
            List<OriginalFile> files = new ArrayList<>();
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                String el = r.getLocalName();
                if (el.equals(fileElement)) {
                    files.add(file.apply(r));
                } else if (el.equals(stopElement)) {
                    break;
                }
            }
            return files;
        }));
    }

    protected static XMLInputFactory xmlInputFactory() {
        XMLInputFactory f = XMLInputFactory.newFactory();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        f.setProperty(XMLInputFactory.IS_COALESCING, true);
        return f;
    }

    /** Base64 text (whitespace allowed) to bytes, inflated when zlib is set. */
    protected static byte[] decodeBinary(String base64, boolean zlib) throws IOException {
        byte[] raw = Base64.getMimeDecoder().decode(base64.trim());
        if (!zlib || raw.length == 0) {
            return raw;
        }
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(raw))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IOException("Bad zlib data in a binary array: " + e.getMessage(), e);
        }
    }

    /** Bytes to numbers: 32-bit or 64-bit IEEE floats in the given byte order. */
    protected static double[] toDoubles(byte[] bytes, int bits, ByteOrder order) throws IOException {
        int width = bits / 8;
        if ((bits != 32 && bits != 64) || bytes.length % width != 0) {
            throw new IOException("Binary array of " + bytes.length + " bytes is not a whole number of " + bits + "-bit floats");
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(order);
        double[] out = new double[bytes.length / width];
        for (int i = 0; i < out.length; i++) {
            out[i] = bits == 32 ? bb.getFloat() : bb.getDouble();
        }
        return out;
    }
}
