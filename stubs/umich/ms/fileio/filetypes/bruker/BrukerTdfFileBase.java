// Stand-in for the umich.ms timsTOF (.d folder) reader. Reading timsTOF data needs Bruker's native
// library, which this build does not include: constructing a reader stops with a message saying so.
package umich.ms.fileio.filetypes.bruker;

import java.util.List;

import umich.ms.datatypes.scan.IScan;

public final class BrukerTdfFileBase {
    /** How MS2 data are turned into scans. */
    public enum MS2_REPORTING {
        EACH_PASEF_WINDOW_AS_SEPARATE_SCAN
    }

    private final String path;

    public BrukerTdfFileBase(String path, MS2_REPORTING reporting, int numThreads) {
        this.path = path;
        // Always throws, so no reader object exists and the methods below are never reached; the
        // library's reader opens the folder instead.
        throw unsupported(path);
    }

    public List<FrameInfo> readFrameInfos() {
        throw unsupported(path);
    }

    public void readRawSpectrum(int frameId) {
        throw unsupported(path);
    }

    public List<IScan> readMs1AsPasef(int frameId) {
        throw unsupported(path);
    }

    public List<IScan> readPrmCentroidedSpectrumForFrame(int frameId) {
        throw unsupported(path);
    }

    public void close() {
    }

    private static UnsupportedOperationException unsupported(String path) {
        return new UnsupportedOperationException("Cannot read " + path
                + ": Bruker timsTOF (.d) data need the vendor's native library, which this build does not include."
                + " Convert the data to mzML (centroided) and search that instead.");
    }
}
