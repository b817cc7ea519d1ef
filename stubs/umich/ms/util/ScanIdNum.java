// Stand-in for the umich.ms helper that takes a scan number out of a native spectrum id.
// Written from its callers.
package umich.ms.util;

public final class ScanIdNum {
    private ScanIdNum() {
    }

    /**
     * The number N of a "scan=N" token in a native id such as
     * "controllerType=0 controllerNumber=1 scan=1234", or fallback when the id is null or has no
     * such token.
     */
    public static int getNumFromId(String id, int fallback) {
        if (id == null) {
            return fallback;
        }
        for (String token : id.trim().split("\\s+")) {
            if (token.startsWith("scan=")) {
                try {
                    return Integer.parseInt(token.substring(5));
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }
}
