package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class SearchJob {
    public final Spectrum3 message;
    /** The queue of the async call that sent this job; its result goes there. */
    ConcurrentLinkedQueue<ResultReply> results;

    private SearchJob(String runName, int scanId, String nativeId, int charge, double precursorMz, SearchParams.ActivationType actMethod, String filterLine, float[] mz, float[] intensity, double isolationLowerMz, double isolationUpperMz) {
        message = new Spectrum3(runName, scanId, nativeId, 0, (byte) charge, (byte)2, 0.0, 0.0, precursorMz, 0.0f, 0.0f, actMethod, filterLine, mz, intensity, isolationLowerMz, isolationUpperMz, 0);
    }

    /**
     * The charge is cast to byte, so values outside -128..127 wrap; for example, 130 becomes -126.
     * Run name, native id and filter line are passed as empty strings, with UNKNOWN activation.
     */
    public SearchJob(int scanId, int charge, double precursorMz, float[] mz, float[] intensity, double isolationLowerMz, double isolationUpperMz){
        this("", scanId, "", charge, precursorMz, SearchParams.ActivationType.UNKNOWN, "", mz, intensity, isolationLowerMz, isolationUpperMz);
    }
}
