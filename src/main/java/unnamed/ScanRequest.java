/*
 * Holds one scan as an immutable protobuf message: a type, a scan number, a precursor m/z, a
 * charge, two packed float lists (m/z and intensity values) and a lower and upper isolation bound.
 * Values are gathered in the nested Builder, either parsed from a CodedInputStream or merged from
 * another message, and buildPartial copies them into a new instance, handing over each list after
 * freezing it. Serialization needs getSerializedSize to run before writeTo, because the size pass
 * stores the packed list lengths that writeTo prints. The builder's bitField0 records which lists
 * it owns, so that lists shared with built messages are copied before they are changed. Size and
 * hash are computed once and cached on the message.
 */
package unnamed;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * The data fields have package access and are not final, so any class in this package can read
 * them directly; buildPartial assigns them right after construction.
 */
public final class ScanRequest extends
        GeneratedMessageV3 implements
        ScanRequestOrBuilder {
    // Use ScanRequest.newBuilder() to construct.
    private ScanRequest(GeneratedMessageV3.Builder<?> builder) {
        // Called only from buildPartial, which fills every data field right after this returns.
        super(builder);
    }

    ;



    /**
     * Returns a new instance with every scalar at zero and both lists set to the shared empty
     * list, the same state as DEFAULT_INSTANCE.
     */
    @Override
    protected final Object newInstance(UnusedPrivateParameter unused) {
        return new ScanRequest();
    }

    /**
     * writeTo, getSerializedSize, equals and hashCode all read unknown fields through this method.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * The accessor table binds the descriptor's fields to this class and Builder for reflective
     * access, and is set up on its first use.
     */
    @Override
    protected final GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        return RealTimeProto.scanRequestAccessors
                .ensureFieldAccessorsInitialized(
                        ScanRequest.class, Builder.class);
    }

    /**
     * Scalars are written only when non-zero, so zero doubles as "unset". This one is field 17.
     */
    int type;
    int scanNum;
    float precursorMz;
    int charge;
    /**
     * Never null: it starts as the shared empty list and is later replaced only by a list a
     * builder has frozen, which two built messages may share.
     */
    private com.google.protobuf.Internal.FloatList mzs;
    /**
     * Holds -1 until getSerializedSize stores the packed byte count for writeTo.
     */
    private int mzDataSize = -1;
    /**
     * Same layout as mzs, field 10. Nothing here checks that it has as many values as mzs.
     */
    private com.google.protobuf.Internal.FloatList intensities;
    /**
     * Same role as mzDataSize, for the intensity block.
     */
    private int intensityDataSize = -1;
    /**
     * Fields 11 and 12. As with precursorMz, only a raw +0.0f bit pattern is treated as absent on
     * output.
     */
    float isolationWindowLowerMz;
    float isolationWindowUpperMz;
    /**
     * -1 means not yet checked, 1 means initialized. Only isInitialized sets it.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * Used for DEFAULT_INSTANCE and newInstance. Starting both lists empty means the size checks
     * in writeTo and getSerializedSize never meet a null.
     */
    private ScanRequest() {
        mzs = emptyFloatList();
        intensities = emptyFloatList();
    }

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // No field is required, so every instance is initialized and the answer is cached as 1.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output)
            throws IOException {
        // The two packed lists below write the byte lengths that getSerializedSize caches in
        // mzDataSize and intensityDataSize. Until that has run they hold -1, so this call must
        // come before any output.
        getSerializedSize();
        // Known fields go out in ascending field-number order (6, 7, 8, 9, 10, 11, 12, 17) and
        // each is skipped at its zero default, so the byte count matches getSerializedSize
        // exactly.
        if (this.scanNum != 0) {
            output.writeInt32(6, this.scanNum);
        }
        // Comparing raw bits skips only +0.0f. A -0.0f has non-zero bits, so it is written.
        if (Float.floatToRawIntBits(this.precursorMz) != 0) {
            output.writeFloat(7, this.precursorMz);
        }
        if (this.charge != 0) {
            output.writeInt32(8, this.charge);
        }
        if (this.mzs.size() > 0) {
            // Tag 74 is field 9 with wire type 2 ((9 << 3) | 2): one length-delimited block
            // holding every m/z float back to back.
            output.writeUInt32NoTag(74);
            // The length is the payload bytes only, 4 per float. Three values give 12.
            output.writeUInt32NoTag(mzDataSize);
        }
        // With an empty list this loop runs zero times, so an empty field adds no bytes at all,
        // the same as the missing tag above.
        for (int i = 0; i < mzs.size(); i++) {
            output.writeFloatNoTag(mzs.getFloat(i));
        }
        if (this.intensities.size() > 0) {
            // Tag 82 is field 10 packed ((10 << 3) | 2), in the same layout as the m/z block
            // above.
            output.writeUInt32NoTag(82);
            output.writeUInt32NoTag(intensityDataSize);
        }
        for (int i = 0; i < intensities.size(); i++) {
            output.writeFloatNoTag(intensities.getFloat(i));
        }
        if (Float.floatToRawIntBits(this.isolationWindowLowerMz) != 0) {
            output.writeFloat(11, this.isolationWindowLowerMz);
        }
        if (Float.floatToRawIntBits(this.isolationWindowUpperMz) != 0) {
            output.writeFloat(12, this.isolationWindowUpperMz);
        }
        // Field 17 comes last among the known fields. Its tag takes two bytes, as the parser's
        // case 136 shows.
        if (this.type != 0) {
            output.writeInt32(17, this.type);
        }
        // Unknown fields are written after all known fields, so data kept from parsing goes out
        // again unchanged.
        getUnknownFields().writeTo(output);
    }

    /**
     * Counts values in the built list. getMz accepts indexes 0 through getMzCount() - 1.
     */
    public final int getMzCount() {
        return mzs.size();
    }

    public final float getMz(int index) {
        return mzs.getFloat(index);
    }

    @Override
    public final int getSerializedSize() {
        // The message is immutable, so the first computed size is cached and reused. -1 means not
        // yet computed.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // computeInt32Size counts the tag too. A scanNum of 5 costs 2 bytes (tag plus one varint
        // byte). A negative int32 is sign-extended to a 10-byte varint, so -1 costs 11.
        if (this.scanNum != 0) {
            size += CodedOutputStream
                    .computeInt32Size(6, this.scanNum);
        }
        // A float field costs one tag byte plus 4 fixed bytes, 5 in all.
        if (Float.floatToRawIntBits(this.precursorMz) != 0) {
            size += CodedOutputStream
                    .computeFloatSize(7, this.precursorMz);
        }
        if (this.charge != 0) {
            size += CodedOutputStream
                    .computeInt32Size(8, this.charge);
        }
        {
            int dataSize = 0;
            // Each float takes a fixed 4 bytes. For 3 m/z values: 12 data bytes, plus 1 tag byte,
            // plus 1 varint byte for the length, 14 in all.
            dataSize = 4 * mzs.size();
            size += dataSize;
            // An empty list writes nothing, not even a tag or a zero length. This matches the
            // size() > 0 check in writeTo.
            if (!mzs.isEmpty()) {
                // Tag 74 is below 128, so it takes one byte as a varint.
                size += 1;
                // The length prefix is itself a varint. With 31 floats the length is 124 and takes
                // 1 byte. With 32 floats it is 128 and takes 2.
                size += CodedOutputStream
                        .computeInt32SizeNoTag(dataSize);
            }
            // writeTo reads this as the packed length prefix. It is stored even when 0, but it is
            // not written then.
            mzDataSize = dataSize;
        }
        {
            int dataSize = 0;
            // Two intensity values give 8 data bytes, plus 1 tag byte and 1 length byte, 10 in
            // all.
            dataSize = 4 * intensities.size();
            size += dataSize;
            if (!intensities.isEmpty()) {
                // Tag 82 also fits in one varint byte.
                size += 1;
                size += CodedOutputStream
                        .computeInt32SizeNoTag(dataSize);
            }
            intensityDataSize = dataSize;
        }
        if (Float.floatToRawIntBits(this.isolationWindowLowerMz) != 0) {
            size += CodedOutputStream
                    .computeFloatSize(11, this.isolationWindowLowerMz);
        }
        if (Float.floatToRawIntBits(this.isolationWindowUpperMz) != 0) {
            size += CodedOutputStream
                    .computeFloatSize(12, this.isolationWindowUpperMz);
        }
        // Because the tag for field 17 takes two bytes, a type of 3 costs 3 bytes.
        if (this.type != 0) {
            size += CodedOutputStream
                    .computeInt32Size(17, this.type);
        }
        // Unknown fields count toward the total because writeTo appends them.
        size += getUnknownFields().getSerializedSize();
        // The two packed lengths are stored only on this first pass. Later writeTo calls hit the
        // cached size and reuse the lengths stored here.
        memoizedSize = size;
        return size;
    }

    public final int getIntensityCount() {
        return intensities.size();
    }

    public final float getIntensity(int index) {
        return intensities.getFloat(index);
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // For any other object, including a different message class, the decision is left to the
        // base class comparison.
        if (!(obj instanceof ScanRequest)) {
            return super.equals(obj);
        }
        ScanRequest other = (ScanRequest) obj;

        // Fields are compared in the same order that hashCode mixes them.
        if (type
                != other.type) {
            return false;
        }
        if (scanNum
                != other.scanNum) {
            return false;
        }
        // floatToIntBits makes NaN equal to NaN but keeps 0.0f and -0.0f unequal, unlike ==.
        if (Float.floatToIntBits(precursorMz)
                != Float.floatToIntBits(
                other.precursorMz)) {
            return false;
        }
        if (charge
                != other.charge) {
            return false;
        }
        // Empty lists compare equal here, which is why hashCode may leave out empty repeated
        // fields and still agree with equals.
        if (!mzs
                .equals(other.mzs)) {
            return false;
        }
        if (!intensities
                .equals(other.intensities)) {
            return false;
        }
        if (Float.floatToIntBits(isolationWindowLowerMz)
                != Float.floatToIntBits(
                other.isolationWindowLowerMz)) {
            return false;
        }
        if (Float.floatToIntBits(isolationWindowUpperMz)
                != Float.floatToIntBits(
                other.isolationWindowUpperMz)) {
            return false;
        }
        // Two messages that differ only in unknown fields are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields())) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // 0 means not yet computed. A hash that really comes out as 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field adds two steps, 37 * hash plus its field number and then 53 * hash plus its
        // value, so the field numbers keep equal values in different fields apart.
        int hash = 41;
        // Mixing in the descriptor keeps messages of different types with the same field values
        // from hashing the same way.
        hash = (19 * hash) + RealTimeProto.scanRequestDescriptor.hashCode();
        hash = (37 * hash) + 17;
        hash = (53 * hash) + type;
        hash = (37 * hash) + 6;
        hash = (53 * hash) + scanNum;
        hash = (37 * hash) + 7;
        // floatToIntBits keeps the hash in step with equals: every NaN hashes alike, while 0.0f
        // and -0.0f hash apart.
        hash = (53 * hash) + Float.floatToIntBits(
                precursorMz);
        hash = (37 * hash) + 8;
        hash = (53 * hash) + charge;
        // Repeated fields add to the hash only when non-empty. Scalars always add, even at their
        // default.
        if (getMzCount() > 0) {
            hash = (37 * hash) + 9;
            hash = (53 * hash) + mzs.hashCode();
        }
        if (getIntensityCount() > 0) {
            hash = (37 * hash) + 10;
            hash = (53 * hash) + intensities.hashCode();
        }
        hash = (37 * hash) + 11;
        hash = (53 * hash) + Float.floatToIntBits(
                isolationWindowLowerMz);
        hash = (37 * hash) + 12;
        hash = (53 * hash) + Float.floatToIntBits(
                isolationWindowUpperMz);
        // Unknown fields are mixed in last, which matches their place in equals.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Always returns an empty builder, because createBuilder on DEFAULT_INSTANCE skips the merge.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    /**
     * For any other instance the builder starts empty and merges this message, so its lists are
     * shared rather than copied until the first edit.
     */
    private Builder createBuilder() {
        // The default instance has nothing to copy, so it gets a fresh builder and skips a merge
        // that would do nothing.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFromScanRequest(this);
    }

    /**
     * Edits made through the returned builder never reach this message. Its lists are copied
     * before the first change, and the scalars are separate fields.
     */
    @Override
    public final Message.Builder toBuilder() {
        return createBuilder();
    }

    /**
     * The parent builder receives this builder's onChanged notifications, which lets it nest
     * inside an enclosing builder.
     */
    @Override
    protected final Message.Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    @Override
    public final Parser<ScanRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public final Message getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Message.Builder newBuilderForType() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    /**
     * These _2 methods return the same values as toBuilder, newBuilderForType and
     * getDefaultInstanceForType above.
     */
    public final MessageLite.Builder toBuilder_2() {
        return createBuilder();
    }

    public final MessageLite.Builder newBuilderForType_2() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public final MessageLite getDefaultInstanceForType_2() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The mutable side of ScanRequest. It mirrors every data field, and its bitField0 marks which
     * lists it owns and may change in place.
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            ScanRequestOrBuilder {
        /**
         * Each field starts at the zero default, the same state DEFAULT_INSTANCE has.
         */
        private int type;
        private int scanNum;
        private float precursorMz;
        private int charge;
        private com.google.protobuf.Internal.FloatList mzs = emptyFloatList();
        private com.google.protobuf.Internal.FloatList intensities = emptyFloatList();
        private float isolationWindowLowerMz;
        private float isolationWindowUpperMz;
        // Bit 0: mzs is a private mutable copy, bit 1: intensities is a private mutable copy.
        private int bitField0;

        @Override
        protected final GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RealTimeProto.scanRequestAccessors
                    .ensureFieldAccessorsInitialized(
                            ScanRequest.class, Builder.class);
        }

        // Construct using ScanRequest.newBuilder()
        private Builder() {

        }

        private Builder(
                BuilderParent parent) {
            super(parent);

        }

        /**
         * The public overrides and the _2 methods further down all end in these private helpers.
         * Each one calls the base class and casts the result back to Builder.
         */
        private Builder setFieldDirect(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.setField(field, value);
        }

        private Builder clearFieldDirect(
                Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }

        private Builder clearOneofDirect(
                Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }

        private Builder setRepeatedFieldDirect(
                Descriptors.FieldDescriptor field,
                int index,
                Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }

        private Builder addRepeatedFieldDirect(
                Descriptors.FieldDescriptor field, Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }

        /**
         * A ScanRequest gets the typed field-by-field merge. Any other Message goes to the base
         * class's reflective merge.
         */
        private Builder mergeFromMessage(
                Message other) {
            if (other instanceof ScanRequest) {
                return mergeFromScanRequest((ScanRequest) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        private Builder setUnknownFieldsDirect(
                UnknownFieldSet unknownFields) {
            return (Builder) super.setUnknownFields(unknownFields);
        }

        private Builder mergeUnknownFieldsDirect(
                UnknownFieldSet unknownFields) {
            return (Builder) super.mergeUnknownFields(unknownFields);
        }

        /**
         * Non-zero scalars in other overwrite this builder's values, and zeros leave them alone.
         * With scanNum 5 here, an other with 0 keeps 5 and an other with 7 makes it 7. Lists
         * append, so [1, 2] merged with [3] gives [1, 2, 3].
         */
        public final Builder mergeFromScanRequest(ScanRequest other) {
            // Merging the default instance changes nothing, not even unknown fields, and fires no
            // onChanged.
            if (other == ScanRequest.getDefaultInstance())
                return this;
            // The DEFAULT_INSTANCE check above is identity, not equality. A separate empty message
            // still runs every step and ends in onChanged.
            if (other.type != 0) {
                setType(other.type);
            }
            if (other.scanNum != 0) {
                setScanNum(other.scanNum);
            }
            // Comparing with 0F treats -0.0f as unset, so a negative zero is not copied, while
            // writeTo would serialize it.
            if (other.precursorMz != 0F) {
                setPrecursorMz(other.precursorMz);
            }
            if (other.charge != 0) {
                setCharge(other.charge);
            }
            if (!other.mzs
                    .isEmpty()) {
                // When this list is empty, the other message's immutable list is shared instead of
                // copied. The bit is cleared so that a later append copies it first and never
                // changes the other message.
                if (mzs.isEmpty()) {
                    mzs = other.mzs;
                    bitField0 = (bitField0 & ~0x0001);
                } else {
                    // Appending after existing values requires a private mutable list.
                    ensureMzsFloatListIsMutable();
                    mzs.addAll(other.mzs);
                }
                onChanged();
            }
            if (!other.intensities
                    .isEmpty()) {
                if (intensities.isEmpty()) {
                    intensities = other.intensities;
                    bitField0 = (bitField0 & ~0x0002);
                } else {
                    ensureIntensitiesFloatListIsMutable();
                    intensities.addAll(other.intensities);
                }
                onChanged();
            }
            if (other.isolationWindowLowerMz != 0F) {
                setIsolationWindowLowerMz(other.isolationWindowLowerMz);
            }
            if (other.isolationWindowUpperMz != 0F) {
                setIsolationWindowUpperMz(other.isolationWindowUpperMz);
            }
            // Unknown fields are merged, not replaced.
            mergeUnknownFieldsDirect(other.getUnknownFields());
            // This runs even when other held only zeros and empty lists, so the parent is told of
            // a change either way.
            onChanged();
            return this;
        }

        /**
         * With no required fields there is nothing to check, so build never throws from its
         * initialization check.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parsing merges into the current state. Scalars are overwritten by each occurrence, so
         * the last one read wins, and list values are appended.
         */
        @Override
        public final Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A null registry is rejected before any byte is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // Each tag is (field number << 3) | wire type. Tag 0 marks the end of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Field 6, varint.
                        case 48: {

                            // If field 6 appears twice, only the second value remains.
                            scanNum = input.readInt32();
                            break;
                        }
                        // Field 7, fixed 32-bit float.
                        case 61: {

                            precursorMz = input.readFloat();
                            break;
                        }
                        // Field 8, varint.
                        case 64: {

                            charge = input.readInt32();
                            break;
                        }
                        // Field 9 packed. pushLimit keeps the float loop inside the declared
                        // length, and popLimit restores the outer limit. A length that is not a
                        // multiple of 4 fails in readFloat.
                        case 74: {
                            // The length counts bytes, not floats: 12 bytes give three values. A
                            // length that runs past the end of the input fails with
                            // InvalidProtocolBufferException.
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            // This runs even for a zero-length block, so an empty packed field
                            // still makes the list a private copy.
                            ensureMzsFloatListIsMutable();
                            while (input.getBytesUntilLimit() > 0) {
                                mzs.addFloat(input.readFloat());
                            }
                            input.popLimit(limit);
                            break;
                        }
                        // Field 9 unpacked (wire type 5). Parsers must accept both encodings of a
                        // repeated scalar, and both append to the same list.
                        case 77: {
                            // The value is read before the list is touched, so a failed read
                            // leaves the list as it was.
                            float value = input.readFloat();
                            ensureMzsFloatListIsMutable();
                            mzs.addFloat(value);
                            break;
                        }
                        // Field 10 packed, read the same way as field 9.
                        case 82: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            ensureIntensitiesFloatListIsMutable();
                            while (input.getBytesUntilLimit() > 0) {
                                intensities.addFloat(input.readFloat());
                            }
                            input.popLimit(limit);
                            break;
                        }
                        // Field 10 unpacked.
                        case 85: {
                            float value = input.readFloat();
                            ensureIntensitiesFloatListIsMutable();
                            intensities.addFloat(value);
                            break;
                        }
                        // Field 11, float.
                        case 93: {

                            isolationWindowLowerMz = input.readFloat();
                            break;
                        }
                        // Field 12, float.
                        case 101: {

                            isolationWindowUpperMz = input.readFloat();
                            break;
                        }
                        // Field 17 needs two varint bytes as a tag: (17 << 3) | 0 = 136.
                        case 136: {

                            // readInt32 truncates the varint to 32 bits, so the 10-byte form of a
                            // negative number gives back that negative int.
                            type = input.readInt32();
                            break;
                        }
                        // Tags not listed above land here, including a known field number sent
                        // with a different wire type. Field 6 as length-delimited (tag 50) is kept
                        // as an unknown field, not read into scanNum.
                        default: {
                            // A false return (an end-group tag) stops parsing. Other unknown tags
                            // are kept for reserialization.
                            if (!super.parseUnknownField(
                                    input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // If the parse error wraps an I/O failure, the original IOException is thrown
                // instead.
                throw e.unwrapIOException();
            } finally {
                // Runs on failure too, so values merged before the error still notify the parent
                // builder.
                onChanged();
            }
            return this;
        }

        /**
         * These setters are private and used only by mergeFromScanRequest. Each one fires
         * onChanged.
         */
        private Builder setType(int value) {
            type = value;
            onChanged();
            return this;
        }

        private Builder setScanNum(int value) {
            scanNum = value;
            onChanged();
            return this;
        }

        private Builder setPrecursorMz(float value) {
            precursorMz = value;
            onChanged();
            return this;
        }

        private Builder setCharge(int value) {
            charge = value;
            onChanged();
            return this;
        }

        /**
         * Bit 0 set means mzs is already this builder's private copy and can be changed in place.
         * Otherwise it is replaced by a mutable copy of its current values.
         */
        private void ensureMzsFloatListIsMutable() {
            if ((bitField0 & 0x0001) == 0) {
                // A copy is taken before the first mutation, so a list shared with a built message
                // or with another message stays unchanged.
                mzs = mutableCopy(mzs);
                bitField0 |= 0x0001;
            }
        }

        /**
         * Same copy-on-first-write rule for intensities, using bit 1.
         */
        private void ensureIntensitiesFloatListIsMutable() {
            if ((bitField0 & 0x0002) == 0) {
                intensities = mutableCopy(intensities);
                bitField0 |= 0x0002;
            }
        }

        private Builder setIsolationWindowLowerMz(float value) {
            isolationWindowLowerMz = value;
            onChanged();
            return this;
        }

        private Builder setIsolationWindowUpperMz(float value) {
            isolationWindowUpperMz = value;
            onChanged();
            return this;
        }

        /**
         * Both unknown-field overrides pass straight to the private helpers that call the base
         * class.
         */
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return this.setUnknownFieldsDirect(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return this.mergeUnknownFieldsDirect(unknownFields);
        }


        /**
         * The base clear runs first, then every field goes back to its zero default. This is the
         * one body shared by clear, clear_2 and clear_3.
         */
        public final Builder clear_4() {
            super.clear();
            type = 0;
            scanNum = 0;
            precursorMz = 0F;
            charge = 0;
            mzs = emptyFloatList();
            // The lists go back to the shared empty list, so the bits must be cleared, or the next
            // append would mutate that shared instance.
            bitField0 = (bitField0 & ~0x0001);
            intensities = emptyFloatList();
            bitField0 = (bitField0 & ~0x0002);
            isolationWindowLowerMz = 0F;
            isolationWindowUpperMz = 0F;
            return this;
        }

        @Override
        public final Descriptors.Descriptor
        getDescriptorForType() {
            return RealTimeProto.scanRequestDescriptor;
        }

        @Override
        public final Message getDefaultInstanceForType() {
            return ScanRequest.getDefaultInstance();
        }

        /**
         * Since isInitialized is always true, build returns exactly what buildPartial does.
         */
        @Override
        public final Message build() {
            ScanRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Calling buildPartial twice without edits in between gives two messages that share the
         * same frozen lists. The first edit afterwards copies the list, so neither message
         * changes.
         */
        @Override
        public final ScanRequest buildPartial() {
            // Unknown fields move through the constructor. The fields below are copied one by one.
            ScanRequest result = new ScanRequest(this);
            result.type = type;
            result.scanNum = scanNum;
            result.precursorMz = precursorMz;
            result.charge = charge;
            if (((bitField0 & 0x0001) != 0)) {
                // The list is frozen and handed to the result. Clearing the bit makes the next
                // builder edit copy it rather than change the built message.
                mzs.makeImmutable();
                bitField0 = (bitField0 & ~0x0001);
            }
            result.mzs = mzs;
            if (((bitField0 & 0x0002) != 0)) {
                intensities.makeImmutable();
                bitField0 = (bitField0 & ~0x0002);
            }
            result.intensities = intensities;
            result.isolationWindowLowerMz = isolationWindowLowerMz;
            result.isolationWindowUpperMz = isolationWindowUpperMz;
            // Marks the builder as built so the parent tracking works for later changes.
            onBuilt();
            return result;
        }

        @Override
        public final Builder clone() {
            return (Builder) super.clone();
        }

        /**
         * These numbered variants add no behavior of their own. Each forwards to the same private
         * helper that the matching override uses.
         */
        public final GeneratedMessageV3.Builder setField_2(
                Descriptors.FieldDescriptor field,
                Object value) {
            return setFieldDirect(field, value);
        }

        public final GeneratedMessageV3.Builder clearField_2(
                Descriptors.FieldDescriptor field) {
            return clearFieldDirect(field);
        }

        public final GeneratedMessageV3.Builder clearOneof_3(
                Descriptors.OneofDescriptor oneof) {
            return clearOneofDirect(oneof);
        }

        public final GeneratedMessageV3.Builder setRepeatedField_2(
                Descriptors.FieldDescriptor field,
                int index,
                Object value) {
            return setRepeatedFieldDirect(field, index, value);
        }

        public final GeneratedMessageV3.Builder addRepeatedField_2(
                Descriptors.FieldDescriptor field,
                Object value) {
            return addRepeatedFieldDirect(field, value);
        }

        /**
         * Repeats the type test from mergeFromMessage inline rather than calling it, so both paths
         * merge the same way.
         */
        public final AbstractMessage.Builder mergeFrom_2(Message other) {
            if (other instanceof ScanRequest) {
                return mergeFromScanRequest((ScanRequest) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final GeneratedMessageV3.Builder mergeUnknownFields_3(
                UnknownFieldSet unknownFields) {
            return mergeUnknownFieldsDirect(unknownFields);
        }

        public final GeneratedMessageV3.Builder setUnknownFields_2(
                UnknownFieldSet unknownFields) {
            return setUnknownFieldsDirect(unknownFields);
        }

        public final AbstractMessage.Builder mergeUnknownFields_2(
                UnknownFieldSet unknownFields) {
            return mergeUnknownFieldsDirect(unknownFields);
        }

        public final AbstractMessage.Builder clear_2() {
            return clear_4();
        }

        public final AbstractMessage.Builder clearOneof_2(
                Descriptors.OneofDescriptor oneof) {
            return clearOneofDirect(oneof);
        }

        /**
         * The reflective overrides return Builder rather than the base type, so chained calls keep
         * the concrete type.
         */
        @Override
        public final Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return addRepeatedFieldDirect(field, value);
        }

        @Override
        public final Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index,
                Object value) {
            return setRepeatedFieldDirect(field, index, value);
        }

        @Override
        public final Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return clearOneofDirect(oneof);
        }

        @Override
        public final Builder clearField(
                Descriptors.FieldDescriptor field) {
            return clearFieldDirect(field);
        }

        @Override
        public final Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return setFieldDirect(field, value);
        }

        /**
         * Routes through mergeFromMessage, which picks the typed merge when other is a
         * ScanRequest.
         */
        @Override
        public final Builder mergeFrom(Message other) {
            return mergeFromMessage(other);
        }

        public final Message.Builder clear_3() {
            return clear_4();
        }

        /**
         * Returns the same message as build.
         */
        public final MessageLite build_2() {
            return build();
        }

        /**
         * Every clear entry point ends in clear_4, so a new field needs resetting in that one
         * method only.
         */
        @Override
        public final Builder clear() {
            return clear_4();
        }

        public final MessageLite getDefaultInstanceForType_2() {
            return ScanRequest.getDefaultInstance();
        }

    }

    /**
     * The all-default message. createBuilder and mergeFromScanRequest test against it by identity,
     * so it must stay a single object.
     */
    private static final ScanRequest DEFAULT_INSTANCE;

    public static ScanRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<ScanRequest>
            PARSER;

    static {
        // Created once when the class loads. newBuilder, getDefaultInstance and the default checks
        // all use this one object.
        DEFAULT_INSTANCE = new ScanRequest();
        PARSER = new AbstractParser<ScanRequest>() {
            @Override
            public final ScanRequest parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Parsing goes through a builder. On any failure the partial result is attached to
                // the exception, so callers can inspect what was read.
                Builder builder = newBuilder();
                // A null registry throws NullPointerException from mergeFrom. None of the catches
                // below handle it, so it reaches the caller without a partial message.
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // This is reached only if a check throws it. isInitialized is always true
                    // here.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other I/O failure is wrapped so callers see a single exception type,
                    // with whatever was parsed attached.
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial rather than build, though no check could fail here, so the two give
                // the same result.
                return builder.buildPartial();
            }
        };
    }

}
