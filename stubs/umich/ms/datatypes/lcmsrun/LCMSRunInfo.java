// Stand-in for the umich.ms run information (the header of a spectrum file). Written from its callers.
package umich.ms.datatypes.lcmsrun;

import java.util.Collections;
import java.util.List;

public final class LCMSRunInfo {
    private final List<OriginalFile> originalFiles;

    public LCMSRunInfo(List<OriginalFile> originalFiles) {
        this.originalFiles = Collections.unmodifiableList(originalFiles);
    }

    /** The files the run was converted from, in file order; empty when none are listed. */
    public List<OriginalFile> getOriginalFiles() {
        return originalFiles;
    }
}
