// Stand-in for the umich.ms Thermo RAW reader. Reading RAW files needs the vendor's native
// library, which this build does not include: constructing a reader stops with a message saying so.
package umich.ms.fileio.filetypes.thermo;

import java.util.List;

import umich.ms.datatypes.lcmsrun.LCMSRunInfo;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

public class ThermoRawFile extends AbstractLCMSDataSource<ScanDefault> {
    public ThermoRawFile(String path) {
        super(path);
        // Always throws, unlike the real reader, which opens the file, so the parse methods below
        // never run.
        throw unsupported(path);
    }

    @Override
    protected LCMSRunInfo parseRunInfo() {
        throw unsupported(path);
    }

    @Override
    protected List<ScanDefault> parseScans() {
        throw unsupported(path);
    }

    private static UnsupportedOperationException unsupported(String path) {
        return new UnsupportedOperationException("Cannot read " + path
                + ": Thermo RAW files need the vendor's reader library, which this build does not include."
                + " Convert the file to mzML (centroided) and search that instead.");
    }
}
