// Stand-in for the umich.ms scan polarity. Written from its callers.
package umich.ms.datatypes.scan.props;

public enum Polarity {
    POSITIVE
}
