// Stand-in for the umich.ms description of one timsTOF frame (as listed in a .d folder's frame
// table). Written from its callers.
package umich.ms.fileio.filetypes.bruker;

public final class FrameInfo {
    private final int frameId;
    private final int msLevel;
    private final int scanMode;

    public FrameInfo(int frameId, int msLevel, int scanMode) {
        this.frameId = frameId;
        this.msLevel = msLevel;
        this.scanMode = scanMode;
    }

    public int getFrameId() {
        return frameId;
    }

    public int getMsLevel() {
        return msLevel;
    }

    /** Acquisition mode code of the frame, e.g. 8 for PASEF, 10 for PRM. */
    public int getScanMode() {
        return scanMode;
    }
}
