package unnamed;

public final class SearchJob {
    public final Spectrum3 message;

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
