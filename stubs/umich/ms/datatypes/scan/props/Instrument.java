// Stand-in for the umich.ms instrument description handed to the mzML writer. Callers only create
// empty ones; the writer emits one instrumentConfiguration per map key.
package umich.ms.datatypes.scan.props;

public final class Instrument {
    public Instrument() {
    }
}
