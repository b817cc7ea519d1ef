/*
 * Builds the protocol buffer file descriptor for two message types from its serialized form and
 * exposes the per-message descriptors and field accessor tables that generated message classes use
 * for reflection. The static block must run before the field initializers that call getDescriptor,
 * which Java guarantees by running static initializers in textual order.
 */
package unnamed;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

public final class RealTimeProto {
    // Serialized descriptor of RealTime.proto; built before the message descriptors below.
    static {
        // internalBuildGeneratedFileFrom parses the serialized descriptor and resolves it against
        // the dependency array, which is empty here, so the file depends on no other proto files.
        fileDescriptor =
                Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{
                        "\n\016RealTime.proto\022+edu.umich.devgroup.msfra" +
                                "gger.realtimesearch\"\335\001\n\013ResultReply\022\016\n\006stat" +
                                "us\030\001 \001(\005\022\017\n\007scanNum\030\002 \001(\005\022\022\n\nhyperscore\030\003" +
                                " \001(\002\022\016\n\006expect\030\004 \001(\002\022\027\n\017peptideSequence\030\005" +
                                " \001(\t\022\020\n\010massDiff\030\r \001(\002\022\025\n\tmodMasses\030\016 \003(\002" +
                                "B\002\020\001\022\021\n\tnTermMass\030\017 \001(\002\022\021\n\tcTermMass\030\020 \001" +
                                "(\002\022\017\n\007isDecoy\030\021 \001(\b\022\020\n\010proteins\030\022 \001(\t\"\270\001\n" +
                                "\013ScanRequest\022\014\n\004type\030\021 \001(\005\022\017\n\007scanNum\030\006 " +
                                "\001(\005\022\023\n\013precursorMz\030\007 \001(\002\022\016\n\006charge\030\010 \001(\005\022" +
                                "\016\n\002mz\030\t \003(\002B\002\020\001\022\025\n\tintensity\030\n \003(\002B\002\020\001\022\036\n" +
                                "\026isolationWindowLowerMz\030\013 \001(\002\022\036\n\026isolation" +
                                "WindowUpperMz\030\014 \001(\0022\263\002\n\016RealTimeServer\022\221" +
                                "\001\n\025RealTimeSearcherAsync\0228.edu.umich.devg" +
                                "roup.msfragger.realtimesearch.ScanRequest" +
                                "\0328.edu.umich.devgroup.msfragger.realtimese" +
                                "arch.ResultReply\"\000(\0010\001\022\214\001\n\024RealTimeSearch" +
                                "erSync\0228.edu.umich.devgroup.msfragger.real" +
                                "timesearch.ScanRequest\0328.edu.umich.devgrou" +
                                "p.msfragger.realtimesearch.ResultReply\"\000B" +
                                "]\n+edu.umich.devgroup.msfragger.realtimese" +
                                "archP\001\252\002+edu.umich.devgroup.msfragger.real" +
                                "timesearchb\006proto3"}, new Descriptors.FileDescriptor[0]);
    }

    /**
     * Message types are looked up by position in the descriptor; index 0 is the reply message and
     * index 1 the scan request.
     */
    static final Descriptors.Descriptor resultReplyDescriptor = (getDescriptor()
            .getMessageTypes().get(0));
    /**
     * FieldAccessorTable pairs these camel-case names with the message's fields by position, so
     * the list must stay in the descriptor's field order.
     */
    static final GeneratedMessageV3.FieldAccessorTable resultReplyAccessors = new GeneratedMessageV3.FieldAccessorTable(
            resultReplyDescriptor,
            new String[]{"Status", "ScanNum", "Hyperscore", "Expect", "PeptideSequence", "MassDiff", "ModMasses",
                    "NTermMass", "CTermMass", "IsDecoy", "Proteins",});
    static final Descriptors.Descriptor scanRequestDescriptor = (getDescriptor()
            .getMessageTypes().get(1));
    static final GeneratedMessageV3.FieldAccessorTable scanRequestAccessors = new GeneratedMessageV3.FieldAccessorTable(
            scanRequestDescriptor,
            new String[]{"Type", "ScanNum", "PrecursorMz", "Charge", "Mz", "Intensity", "IsolationWindowLowerMz",
                    "IsolationWindowUpperMz",});
    /**
     * Declared without an initializer, so the value assigned by the static block above is not
     * overwritten when this declaration is reached.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    /**
     * Called by the field initializers above while the class is still initializing; they get a
     * value because the static block has already run.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }
}
