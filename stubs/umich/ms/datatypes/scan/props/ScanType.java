// Stand-in for the umich.ms scan type. Written from its callers.
package umich.ms.datatypes.scan.props;

public enum ScanType {
    FULL
}
