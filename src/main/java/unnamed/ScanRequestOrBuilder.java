package unnamed;

import com.google.protobuf.MessageOrBuilder;

/**
 * Shared read view of ScanRequest and its Builder; declares no methods.
 */
public interface ScanRequestOrBuilder extends MessageOrBuilder {
}
