package unnamed;

import com.google.protobuf.MessageOrBuilder;

/**
 * Shared read view of ResultReply and its Builder; declares no methods.
 */
public interface ResultReplyOrBuilder extends MessageOrBuilder {
}
