package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class SearchJob {
    public final Spectrum3 message;
    /** The queue of the async call that sent this job; its result goes there. */
    ConcurrentLinkedQueue<SettingsMessage> results;

    private SearchJob(String title, int scanId, String sampleName, int charge, double precursorRT, SearchParams.ActivationType actMethod, String filterLine, float[] mz, float[] intensity, double precursorMz, double prec_int) {
        message = new Spectrum3(title, scanId, sampleName, 0, (byte) charge, (byte)2, 0.0, 0.0, precursorRT, 0.0f, 0.0f, actMethod, filterLine, mz, intensity, precursorMz, prec_int, 0);
    }

    /**
     * The charge is cast to byte, so values outside -128..127 wrap; for example, 130 becomes -126.
     * Title, sample and filter line are passed as empty strings, with UNKNOWN activation.
     */
    public SearchJob(int scanId, int charge, double precursorRT, float[] mz, float[] intensity, double precursorMz, double prec_int){
        this("", scanId, "", (byte) charge, precursorRT, SearchParams.ActivationType.UNKNOWN, "", mz, intensity, precursorMz, prec_int);
    }
}
