// Stand-in for the umich.ms scan collection: loads the scans of a data source and keeps them by
// scan number. Written from its callers.
package umich.ms.datatypes.scancollection.impl;

import java.io.IOException;
import java.util.TreeMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

public final class ScanCollectionDefault {
    private final TreeMap<Integer, IScan> mapNum2scan = new TreeMap<>();
    private AbstractLCMSDataSource<?> dataSource;

    /** Accepted for the callers; spectra are always kept in memory (STRONG). */
    public void setDefaultStorageStrategy(StorageStrategy strategy) {
    }

    /** Accepted for the callers; peaks are always loaded together with the scans. */
    public void isAutoloadSpectra(boolean autoload) {
    }

    public void setDataSource(AbstractLCMSDataSource<?> source) {
        this.dataSource = source;
    }

    /** Adds the subset's scans of the data source; a later scan with the same number replaces an earlier one. */
    public void loadData(LCMSDataSubset subset) throws IOException {
        if (dataSource == null) {
            throw new IllegalStateException("No data source set");
        }
        for (IScan scan : dataSource.readScans(subset)) {
            mapNum2scan.put(scan.getNum(), scan);
        }
    }

    /** Loaded scans by scan number, in ascending order. */
    public TreeMap<Integer, IScan> getMapNum2scan() {
        return mapNum2scan;
    }

    /** Drops every loaded scan. */
    public void reset() {
        mapNum2scan.clear();
    }
}
