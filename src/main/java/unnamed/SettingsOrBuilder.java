package unnamed;

import com.google.protobuf.MessageOrBuilder;

/**
 * Shared read view of SettingsMessage and its Builder; declares no methods.
 */
public interface SettingsOrBuilder extends MessageOrBuilder {
}
