/*
 * Carries one search result as an immutable protobuf message with eleven fields, numbered 1 to 5
 * and 13 to 18. Messages are built through the nested Builder, or read by PARSER, which runs
 * Builder.mergeFrom on wire bytes and then buildPartial. writeTo and getSerializedSize test the
 * fields the same way and in the same order, and writeTo depends on getSerializedSize having
 * filled samplesByteSize first. The float sample list passes between builder and messages by
 * copy-on-write, tracked in bit 0 of Builder.presence. Size, hash code and initialization results
 * are cached in fields, which stay valid because a built message never changes.
 */
package unnamed;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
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
 * Immutable protobuf message. Fields equal to their default (0, false, empty string, empty list)
 * are never written, and writeTo emits the present fields in ascending field-number order.
 */
public final class ResultReply extends GeneratedMessageV3 implements ResultReplyOrBuilder {
    /**
     * Field 16, a fixed 32-bit float set by Builder.setCTermMass; the scalar fields are
     * package-private, so classes in this package read them without getters.
     */
    float offset;
    /**
     * Holds either a String or a ByteString. Parsing stores the decoded String, and merging copies
     * the stored object as is; getPeptideSequence converts a ByteString and caches the result.
     */
    private volatile Object label;
    /**
     * Field 18, held as String or ByteString in the same way as label and read through
     * getProteins.
     */
    private volatile Object title;
    /**
     * Field 17, set by setIsDecoy; only true is ever written.
     */
    boolean enabled;
    /**
     * Field 1, a varint int32 set by setStatus; a negative value always takes ten bytes on the
     * wire.
     */
    int count;
    /**
     * Field 3, set by setHyperscore.
     */
    float speed;
    /**
     * Field 15, set by setNTermMass.
     */
    float scale;
    /**
     * Field 14, repeated floats written packed; in a built message this list is immutable and may
     * be shared with a builder.
     */
    private Internal.FloatList samples;
    /**
     * Field 13, set by setMassDiff.
     */
    float weight;
    /**
     * Field 2, a varint int32 set by setScanNum.
     */
    int level;
    /**
     * Field 4, set by setExpect.
     */
    float gain;
    // Packed byte length of samples, cached by getSerializedSize for writeTo
    private int samplesByteSize;
    /**
     * Cached isInitialized result: -1 not yet computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized;
    /**
     * The all-default message, made once in the static block; newBuilderFromThis and mergeOther
     * compare against it by identity.
     */
    private static final ResultReply defaultInstance;
    /**
     * The shared parser that getParserForType returns.
     */
    private static final com.google.protobuf.Parser<ResultReply> PARSER;
    
    /**
     * Used by buildPartial, which assigns every field after this returns; on its own it would
     * leave label, title and samples null.
     */
    private ResultReply(final GeneratedMessageV3.Builder<?> builder) {
        super(builder);
        // -1 marks the packed size as not yet computed. getSerializedSize overwrites it before
        // writeTo reads it.
        this.samplesByteSize = -1;
        this.memoizedIsInitialized = -1;
    }
    
    /**
     * Sets the defaults that are never written: empty strings and the library's shared immutable
     * empty float list.
     */
    private ResultReply() {
        this.samplesByteSize = -1;
        this.memoizedIsInitialized = -1;
        this.label = "";
        this.samples = emptyFloatList();
        this.title = "";
    }
    
    @Override
    protected final Object newInstance(final GeneratedMessageV3.UnusedPrivateParameter parameter) {
        // A fresh object with default values, separate from defaultInstance.
        return new ResultReply();
    }
    
    /**
     * Holds the tags that parsing did not recognise, so writeTo can emit them again.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    
    /**
     * Binds the descriptor's reflective accessors to this class and Builder; the library
     * initializes the table only on the first call.
     */
    @Override
    protected final FieldAccessorTable internalGetFieldAccessorTable() {
        return RealTimeProto.resultReplyAccessors.ensureFieldAccessorsInitialized(ResultReply.class, (Class)Builder.class);
    }
    
    /**
     * Returns field 5; only a ByteString stored in label costs a decode, and only on the first
     * call.
     */
    public final String getPeptideSequence() {
        final Object label = this.label;
        if (label instanceof String) {
            return (String)label;
        }
        // Caches the decoded text back into the field so later reads skip decoding. The field is
        // volatile, so other threads see either the ByteString or the finished String.
        return (String)(this.label = ((ByteString)label).toStringUtf8());
    }
    
    /**
     * Returns field 18 by the same caching pattern as getPeptideSequence.
     */
    public final String getProteins() {
        final Object title = this.title;
        if (title instanceof String) {
            return (String)title;
        }
        return (String)(this.title = ((ByteString)title).toStringUtf8());
    }
    
    @Override
    public final boolean isInitialized() {
        final byte memoizedIsInitialized = this.memoizedIsInitialized;
        if (memoizedIsInitialized == 1) {
            return true;
        }
        if (memoizedIsInitialized == 0) {
            return false;
        }
        // This message has no required fields, so the check always succeeds once evaluated.
        this.memoizedIsInitialized = 1;
        return true;
    }
    
    /**
     * Emits the present fields with the same tests and in the same order as getSerializedSize, so
     * the bytes match the computed size, and then any unknown fields.
     */
    @Override
    public final void writeTo(final CodedOutputStream codedOutputStream) throws IOException {
        // Must run before writing, because it fills samplesByteSize. Without it the packed length
        // prefix would be written as -1.
        this.getSerializedSize();
        if (this.count != 0) {
            codedOutputStream.writeInt32(1, this.count);
        }
        if (this.level != 0) {
            codedOutputStream.writeInt32(2, this.level);
        }
        // Raw bits are compared, so only +0.0f is skipped. -0.0f has a non-zero bit pattern and is
        // written.
        if (Float.floatToRawIntBits(this.speed) != 0) {
            codedOutputStream.writeFloat(3, this.speed);
        }
        if (Float.floatToRawIntBits(this.gain) != 0) {
            codedOutputStream.writeFloat(4, this.gain);
        }
        // isStringEmpty tests either form, String or ByteString, without decoding it.
        if (!GeneratedMessageV3.isStringEmpty(this.label)) {
            // writeString accepts either form and encodes a String as UTF-8.
            GeneratedMessageV3.writeString(codedOutputStream, 5, this.label);
        }
        if (Float.floatToRawIntBits(this.weight) != 0) {
            codedOutputStream.writeFloat(13, this.weight);
        }
        if (this.samples.size() > 0) {
            // 114 is the tag (14 << 3) | 2: field 14, length-delimited, packed. It is followed by
            // the byte length and then the raw 4-byte floats.
            codedOutputStream.writeUInt32NoTag(114);
            codedOutputStream.writeUInt32NoTag(this.samplesByteSize);
        }
        // Runs zero times for an empty list, matching the tag and length skipped above.
        for (int i = 0; i < this.samples.size(); ++i) {
            codedOutputStream.writeFloatNoTag(this.samples.getFloat(i));
        }
        if (Float.floatToRawIntBits(this.scale) != 0) {
            codedOutputStream.writeFloat(15, this.scale);
        }
        if (Float.floatToRawIntBits(this.offset) != 0) {
            codedOutputStream.writeFloat(16, this.offset);
        }
        if (this.enabled) {
            codedOutputStream.writeBool(17, this.enabled);
        }
        if (!GeneratedMessageV3.isStringEmpty(this.title)) {
            GeneratedMessageV3.writeString(codedOutputStream, 18, this.title);
        }
        // Unknown fields go after all known ones, whatever their numbers.
        this.getUnknownFields().writeTo(codedOutputStream);
    }
    
    @Override
    public final int getSerializedSize() {
        // -1 means not computed yet. The message is immutable, so a cached size stays valid.
        final int memoizedSize = this.memoizedSize;
        if (memoizedSize != -1) {
            return memoizedSize;
        }
        // The total byte count, accumulated field by field in writeTo's order.
        int computeInt32Size = 0;
        if (this.count != 0) {
            // One tag byte plus the varint: count 1 costs 2 bytes, count -1 costs 11.
            computeInt32Size += CodedOutputStream.computeInt32Size(1, this.count);
        }
        if (this.level != 0) {
            computeInt32Size += CodedOutputStream.computeInt32Size(2, this.level);
        }
        if (Float.floatToRawIntBits(this.speed) != 0) {
            // Tag 29 takes one byte and the float four, so speed adds 5 bytes.
            computeInt32Size += CodedOutputStream.computeFloatSize(3, this.speed);
        }
        if (Float.floatToRawIntBits(this.gain) != 0) {
            computeInt32Size += CodedOutputStream.computeFloatSize(4, this.gain);
        }
        if (!GeneratedMessageV3.isStringEmpty(this.label)) {
            // Tag, length varint and UTF-8 bytes: a 10-character ASCII label adds 12.
            computeInt32Size += GeneratedMessageV3.computeStringSize(5, this.label);
        }
        if (Float.floatToRawIntBits(this.weight) != 0) {
            computeInt32Size += CodedOutputStream.computeFloatSize(13, this.weight);
        }
        // Each float takes a fixed 4 bytes. With 3 samples the payload is 12 bytes, plus 1 tag
        // byte and 1 length byte, so 14 in total.
        int i = 4 * this.samples.size();
        // The payload is added even for an empty list, where it is 0.
        computeInt32Size += i;
        if (!this.samples.isEmpty()) {
            // One byte for tag 114, which is below 128 and fits in a single varint byte.
            ++computeInt32Size;
            // The length varint: 12 bytes fit in one byte, but 32 samples (128 bytes) need two.
            computeInt32Size += CodedOutputStream.computeInt32SizeNoTag(i);
        }
        // Set even when the list is empty (0). writeTo reads it only for a non-empty list.
        this.samplesByteSize = i;
        if (Float.floatToRawIntBits(this.scale) != 0) {
            computeInt32Size += CodedOutputStream.computeFloatSize(15, this.scale);
        }
        if (Float.floatToRawIntBits(this.offset) != 0) {
            // Field 16's tag, 133, is above 127 and needs two bytes, so offset adds 6; fields 17
            // and 18 likewise have two-byte tags.
            computeInt32Size += CodedOutputStream.computeFloatSize(16, this.offset);
        }
        if (this.enabled) {
            // A true flag adds 3 bytes: a two-byte tag and a one-byte value.
            computeInt32Size += CodedOutputStream.computeBoolSize(17, this.enabled);
        }
        if (!GeneratedMessageV3.isStringEmpty(this.title)) {
            computeInt32Size += GeneratedMessageV3.computeStringSize(18, this.title);
        }
        // Unknown fields kept from parsing are counted last, matching where writeTo emits them.
        final int serializedSize = computeInt32Size + this.getUnknownFields().getSerializedSize();
        // Stores into the inherited memoizedSize that the check above reads.
        return this.memoizedSize = serializedSize;
    }
    
    /**
     * Every field and the unknown field sets must match.
     */
    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ResultReply)) {
            // Other message types are left to the base class comparison.
            return super.equals(o);
        }
        // Strings are compared through the getters, so a label held as ByteString equals the same
        // text held as String.
        final ResultReply resultReply = (ResultReply)o;
        // floatToIntBits makes every NaN equal to every other NaN, but keeps +0.0f and -0.0f
        // distinct. hashCode uses the same conversion, so the two methods agree.
        return this.count == resultReply.count && this.level == resultReply.level && Float.floatToIntBits(this.speed) == Float.floatToIntBits(resultReply.speed) && Float.floatToIntBits(this.gain) == Float.floatToIntBits(resultReply.gain) && this.getPeptideSequence().equals(resultReply.getPeptideSequence()) && Float.floatToIntBits(this.weight) == Float.floatToIntBits(resultReply.weight) && this.samples.equals(resultReply.samples) && Float.floatToIntBits(this.scale) == Float.floatToIntBits(resultReply.scale) && Float.floatToIntBits(this.offset) == Float.floatToIntBits(resultReply.offset) && this.enabled == resultReply.enabled && this.getProteins().equals(resultReply.getProteins()) && this.getUnknownFields().equals(resultReply.getUnknownFields());
    }
    
    /**
     * Consistent with equals: each field is hashed from the same value that equals compares,
     * strings through the getters.
     */
    @Override
    public final int hashCode() {
        // 0 means not cached. A message whose hash really is 0 is recomputed on each call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        // 779 is 41 * 19. Each field then mixes in its number times 37 and its value times 53.
        int n = 779 + RealTimeProto.resultReplyDescriptor.hashCode();
        // Overflow wraps as int arithmetic does, so the result stays deterministic.
        final int n2 = (((((((((((n * 37 + 1) * 53 + this.count) * 37 + 2) * 53 + this.level) * 37 + 3) * 53 + Float.floatToIntBits(this.speed)) * 37 + 4) * 53 + Float.floatToIntBits(this.gain)) * 37 + 5) * 53 + this.getPeptideSequence().hashCode()) * 37 + 13) * 53 + Float.floatToIntBits(this.weight);
        int n3 = n2;
        // An empty sample list adds nothing to the hash.
        if (this.samples.size() > 0) {
            n3 = (n2 * 37 + 14) * 53 + this.samples.hashCode();
        }
        // The unknown fields are mixed in last, with multiplier 29.
        final int hashCode = ((((((((n3 * 37 + 15) * 53 + Float.floatToIntBits(this.scale)) * 37 + 16) * 53 + Float.floatToIntBits(this.offset)) * 37 + 17) * 53 + Internal.hashBoolean(this.enabled)) * 37 + 18) * 53 + this.getProteins().hashCode()) * 29 + this.getUnknownFields().hashCode();
        return this.memoizedHashCode = hashCode;
    }
    
    public static Builder newBuilder() {
        // Starting from the default instance yields an empty builder.
        return ResultReply.defaultInstance.newBuilderFromThis();
    }
    
    private Builder newBuilderFromThis() {
        // A copy of the default instance has nothing to merge, so a fresh builder is returned
        // directly.
        return (this == ResultReply.defaultInstance) ? new Builder((byte)0) : new Builder((byte)0).mergeOther(this);
    }
    
    public static ResultReply getDefaultInstance() {
        // The same instance on every call, with every field at its default.
        return ResultReply.defaultInstance;
    }
    
    @Override
    public final com.google.protobuf.Parser<ResultReply> getParserForType() {
        return ResultReply.PARSER;
    }
    
    /**
     * A builder with a parent, which onChanged notifies when this nested builder changes.
     */
    @Override
    protected final Message.Builder newBuilderForType(final BuilderParent builderParent) {
        return new Builder(builderParent, (byte)0);
    }
    
    @Override
    public final Message.Builder toBuilder() {
        // A builder holding this message's non-default fields, copied through mergeOther; later
        // edits to the builder leave this message unchanged.
        return this.newBuilderFromThis();
    }
    
    @Override
    public final Message.Builder newBuilderForType() {
        return ResultReply.defaultInstance.newBuilderFromThis();
    }
    
    /**
     * Same as toBuilder, typed as MessageLite.Builder.
     */
    public final MessageLite.Builder toBuilder_2() {
        return this.newBuilderFromThis();
    }
    
    /**
     * Same as newBuilderForType, typed as MessageLite.Builder.
     */
    public final MessageLite.Builder newBuilderForType_2() {
        return ResultReply.defaultInstance.newBuilderFromThis();
    }
    
    /**
     * defaultInstance, typed as MessageLite.
     */
    public final MessageLite getDefaultInstanceForType_2() {
        return (MessageLite)ResultReply.defaultInstance;
    }
    
    @Override
    public final Message getDefaultInstanceForType() {
        return (Message)ResultReply.defaultInstance;
    }
    
    /**
     * Forwards to the private constructor; the byte argument only selects this overload.
     */
    ResultReply(final GeneratedMessageV3.Builder builder, final byte b) {
        this(builder);
    }
    
    static {
        // Assigned first in the static block, so newBuilder inside the parser always finds it.
        defaultInstance = new ResultReply();
        // Parses without checking initialization. On failure, the partly read message is attached
        // to the exception so the caller can inspect it.
        PARSER = (com.google.protobuf.Parser)new AbstractParser<ResultReply>() {
            @Override
            public final ResultReply parsePartialFrom(final CodedInputStream codedInputStream, final ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
                // A fresh builder for each parse, so every result is a new message.
                final Builder newBuilder = ResultReply.newBuilder();
                try {
                    newBuilder.mergeFrom(codedInputStream, extensionRegistryLite);
                }
                catch (InvalidProtocolBufferException ex) {
                    // The partial message carries the fields read before the error.
                    throw ex.setUnfinishedMessage(newBuilder.buildPartial());
                }
                catch (UninitializedMessageException ex2) {
                    // Converted so that callers need to catch only InvalidProtocolBufferException.
                    throw ex2.asInvalidProtocolBufferException().setUnfinishedMessage(newBuilder.buildPartial());
                }
                catch (IOException ex3) {
                    // Plain I/O failures are wrapped so callers see only
                    // InvalidProtocolBufferException.
                    throw new InvalidProtocolBufferException(ex3).setUnfinishedMessage(newBuilder.buildPartial());
                }
                // buildPartial skips the isInitialized test, which build would pass anyway.
                return newBuilder.buildPartial();
            }
        };
    }
    
    /**
     * Mutable builder for ResultReply. It shares its sample list with built messages until its
     * next write to that list.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ResultReplyOrBuilder
    {
        // Bit 0 set: samples is a mutable copy owned by this builder
        private int presence;
        /**
         * The builder's fields mirror the message fields and start at the same defaults;
         * buildPartial copies them across.
         */
        private int count;
        private int level;
        private float speed;
        private float gain;
        /**
         * String or ByteString: mergeFrom and setPeptideSequence store a String, and mergeOther
         * copies whichever form the other message holds.
         */
        private Object label;
        private float weight;
        /**
         * Shared with built messages or owned by this builder, as bit 0 of presence records.
         */
        private Internal.FloatList samples;
        private float scale;
        private float offset;
        private boolean enabled;
        private Object title;
        
        /**
         * A fresh builder holds exactly the default instance's values, so building it at once
         * gives a message equal to defaultInstance.
         */
        private Builder() {
            this.label = "";
            // The library's shared immutable empty list; bit 0 of presence starts clear to match.
            this.samples = ResultReply.emptyFloatList();
            this.title = "";
        }
        
        /**
         * The same defaults, with a parent that onChanged keeps informed.
         */
        private Builder(final BuilderParent builderParent) {
            super(builderParent);
            this.label = "";
            this.samples = ResultReply.emptyFloatList();
            this.title = "";
        }
        
        @Override
        protected final FieldAccessorTable internalGetFieldAccessorTable() {
            return RealTimeProto.resultReplyAccessors.ensureFieldAccessorsInitialized(ResultReply.class, (Class)Builder.class);
        }
        
        /**
         * Shared by every clear variant; messages built before the reset keep their values.
         */
        private Builder resetFields() {
            // Clears the unknown fields too, through the base class.
            super.clear();
            this.count = 0;
            this.level = 0;
            this.speed = 0.0f;
            this.gain = 0.0f;
            this.label = "";
            this.weight = 0.0f;
            // Drops any owned or shared list; messages built earlier keep theirs.
            this.samples = ResultReply.emptyFloatList();
            // The shared empty list is immutable, so the builder no longer owns a writable copy.
            this.presence &= 0xFFFFFFFE;
            this.scale = 0.0f;
            this.offset = 0.0f;
            this.enabled = false;
            this.title = "";
            return this;
        }
        
        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return RealTimeProto.resultReplyDescriptor;
        }
        
        @Override
        public final ResultReply build() {
            final ResultReply buildPartial = this.buildPartial();
            if (buildPartial.isInitialized()) {
                return buildPartial;
            }
            // Never reached while isInitialized always returns true.
            throw newUninitializedMessageException(buildPartial);
        }
        
        /**
         * Can be called repeatedly; each call gives a new message with the builder's current
         * values, and the builder stays usable afterwards.
         */
        @Override
        public final ResultReply buildPartial() {
            // The base constructor takes the builder's unknown fields.
            final ResultReply result = new ResultReply((GeneratedMessageV3.Builder)this, (byte)0);
            // Scalars are copied by value, and both string forms are immutable, so message and
            // builder can share them.
            result.count = this.count;
            result.level = this.level;
            result.speed = this.speed;
            result.gain = this.gain;
            result.label = this.label;
            result.weight = this.weight;
            // Freezes the list and gives up ownership, so the message and the builder share one
            // list. A later addModMasses or merge copies it first.
            if ((this.presence & 0x1) != 0x0) {
                this.samples.makeImmutable();
                this.presence &= 0xFFFFFFFE;
            }
            result.samples = this.samples;
            result.scale = this.scale;
            result.offset = this.offset;
            result.enabled = this.enabled;
            result.title = this.title;
            // Marks the builder clean, so the next change notifies a parent again.
            this.onBuilt();
            return result;
        }
        
        /**
         * Reflective update by descriptor, handled by the base class through the field accessor
         * table.
         */
        private Builder setFieldValue(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return (Builder)super.setField(fieldDescriptor, o);
        }
        
        private Builder clearFieldValue(final Descriptors.FieldDescriptor fieldDescriptor) {
            return (Builder)super.clearField(fieldDescriptor);
        }
        
        private Builder clearOneofValue(final Descriptors.OneofDescriptor oneofDescriptor) {
            return (Builder)super.clearOneof(oneofDescriptor);
        }
        
        private Builder setRepeatedFieldValue(final Descriptors.FieldDescriptor fieldDescriptor, final int n, final Object o) {
            return (Builder)super.setRepeatedField(fieldDescriptor, n, o);
        }
        
        private Builder addRepeatedFieldValue(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return (Builder)super.addRepeatedField(fieldDescriptor, o);
        }
        
        /**
         * Same type: merged field by field through mergeOther; any other message goes through the
         * base class's reflective merge.
         */
        private Builder mergeGeneric(final Message message) {
            if (message instanceof ResultReply) {
                return this.mergeOther((ResultReply)message);
            }
            // The base class merges by descriptor, so the other message must have the same
            // descriptor.
            super.mergeFrom(message);
            return this;
        }
        
        /**
         * Used by toBuilder, newBuilderFromThis and mergeGeneric to fold another ResultReply into
         * this builder field by field.
         */
        public final Builder mergeOther(final ResultReply resultReply) {
            // Identity check: merging the default instance changes nothing, not even unknown
            // fields.
            if (resultReply == ResultReply.getDefaultInstance()) {
                return this;
            }
            // Each set call below also runs onChanged, so a parent hears of every copied field.
            if (resultReply.count != 0) {
                this.setStatus(resultReply.count);
            }
            if (resultReply.level != 0) {
                this.setScanNum(resultReply.level);
            }
            // Only non-default values are taken, so merging can never reset a field to zero.
            // Because -0.0f == 0.0f, a -0.0f value is not merged either.
            if (resultReply.speed != 0.0f) {
                this.setHyperscore(resultReply.speed);
            }
            if (resultReply.gain != 0.0f) {
                this.setExpect(resultReply.gain);
            }
            // The emptiness test decodes the other message's label if needed and caches it there.
            if (!resultReply.getPeptideSequence().isEmpty()) {
                // Copies the stored String or ByteString without decoding it.
                this.label = resultReply.label;
                this.onChanged();
            }
            if (resultReply.weight != 0.0f) {
                this.setMassDiff(resultReply.weight);
            }
            if (!resultReply.samples.isEmpty()) {
                // Adopts the other message's immutable list instead of copying it. Clearing bit 0
                // makes any later addition copy the list first.
                if (this.samples.isEmpty()) {
                    this.samples = resultReply.samples;
                    this.presence &= 0xFFFFFFFE;
                }
                else {
                    this.ensureSamplesMutable();
                    // Repeated values are appended, never replaced: merging [1] into [2, 3] gives
                    // [2, 3, 1].
                    this.samples.addAll(resultReply.samples);
                }
                // Notifies once for the whole list, whichever branch ran.
                this.onChanged();
            }
            if (resultReply.scale != 0.0f) {
                this.setNTermMass(resultReply.scale);
            }
            if (resultReply.offset != 0.0f) {
                this.setCTermMass(resultReply.offset);
            }
            // Only true is copied: merging false into a builder set to true leaves it true.
            if (resultReply.enabled) {
                this.setIsDecoy(resultReply.enabled);
            }
            if (!resultReply.getProteins().isEmpty()) {
                this.title = resultReply.title;
                this.onChanged();
            }
            // The library combines unknown fields that share a field number.
            this.mergeUnknownFieldsInternal(resultReply.getUnknownFields());
            // Runs even when nothing was copied.
            this.onChanged();
            return this;
        }
        
        @Override
        public final boolean isInitialized() {
            // There are no required fields, so a builder is always complete.
            return true;
        }
        
        /**
         * Scalars and strings read here replace the builder's values, samples are appended, and an
         * error leaves the fields read before it in place.
         */
        @Override
        public final Builder mergeFrom(final CodedInputStream codedInputStream, final ExtensionRegistryLite extensionRegistryLite) throws IOException {
            // throw null raises a NullPointerException, so a null registry is rejected before any
            // input is read.
            if (extensionRegistryLite == null) {
                throw null;
            }
            // Loop flag: 0 keeps reading, 1 stops.
            int i = 0;
            try {
                // Reads until tag 0 (end of input) or until parseUnknownField reports a group end.
                while (i == 0) {
                    final int tag = codedInputStream.readTag();
                    // Each tag is (field << 3) | wire type. For example 29 is field 3 with
                    // fixed32, 133 is field 16 with fixed32, and 136 is field 17 with varint.
                    switch (tag) {
                        // readTag returns 0 at the end of the input or at a pushed limit.
                        case 0: {
                            i = 1;
                            continue;
                        }
                        case 8: {
                            // Scalars are overwritten, so when a field repeats on the wire the
                            // last value wins.
                            this.count = codedInputStream.readInt32();
                            continue;
                        }
                        case 16: {
                            this.level = codedInputStream.readInt32();
                            continue;
                        }
                        case 29: {
                            this.speed = codedInputStream.readFloat();
                            continue;
                        }
                        case 37: {
                            // Tag 37 is field 4, fixed32.
                            this.gain = codedInputStream.readFloat();
                            continue;
                        }
                        case 42: {
                            // Rejects bytes that are not valid UTF-8 instead of storing them.
                            this.label = codedInputStream.readStringRequireUtf8();
                            continue;
                        }
                        case 109: {
                            // Tag 109 is field 13, fixed32.
                            this.weight = codedInputStream.readFloat();
                            continue;
                        }
                        // Packed form of field 14. Case 117 takes the unpacked single-float form,
                        // so both encodings are accepted and appended.
                        case 114: {
                            // The limit confines the loop to the declared length. popLimit
                            // restores the outer limit for the fields that follow.
                            final int pushLimit = codedInputStream.pushLimit(codedInputStream.readRawVarint32());
                            // A packed run appends to what the builder already holds, after the
                            // builder takes ownership of the list.
                            this.ensureSamplesMutable();
                            while (codedInputStream.getBytesUntilLimit() > 0) {
                                // Four bytes per float: a declared length of 12 gives three
                                // values, while a length that is not a multiple of four makes the
                                // last read pass the limit and fail.
                                this.samples.addFloat(codedInputStream.readFloat());
                            }
                            codedInputStream.popLimit(pushLimit);
                            continue;
                        }
                        case 117: {
                            final float float1 = codedInputStream.readFloat();
                            // Each unpacked occurrence appends exactly one value.
                            this.ensureSamplesMutable();
                            this.samples.addFloat(float1);
                            continue;
                        }
                        case 125: {
                            // Tag 125 is field 15, fixed32.
                            this.scale = codedInputStream.readFloat();
                            continue;
                        }
                        case 133: {
                            this.offset = codedInputStream.readFloat();
                            continue;
                        }
                        case 136: {
                            this.enabled = codedInputStream.readBool();
                            continue;
                        }
                        case 146: {
                            // Like label, this must be valid UTF-8.
                            this.title = codedInputStream.readStringRequireUtf8();
                            continue;
                        }
                        default: {
                            // Unrecognised tags are stored as unknown fields and written back out
                            // by writeTo.
                            if (!super.parseUnknownField(codedInputStream, extensionRegistryLite, tag)) {
                                i = 1;
                                continue;
                            }
                            continue;
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException ex) {
                // Rethrows the underlying IOException when one is wrapped, otherwise the parse
                // error itself.
                throw ex.unwrapIOException();
            }
            finally {
                // Runs on failure too, so fields merged before the error still notify any parent
                // builder.
                this.onChanged();
            }
            // The builder now holds the merged fields; build or buildPartial turns them into a
            // message.
            return this;
        }
        
        /**
         * Stores count, field 1; like every setter here, it calls onChanged and returns this for
         * chaining.
         */
        public final Builder setStatus(final int count) {
            this.count = count;
            this.onChanged();
            return this;
        }
        
        /**
         * Stores level, field 2.
         */
        public final Builder setScanNum(final int level) {
            this.level = level;
            this.onChanged();
            return this;
        }
        
        /**
         * Stores speed, field 3.
         */
        public final Builder setHyperscore(final float speed) {
            this.speed = speed;
            this.onChanged();
            return this;
        }
        
        /**
         * Stores gain, field 4.
         */
        public final Builder setExpect(final float gain) {
            this.gain = gain;
            this.onChanged();
            return this;
        }
        
        public final Builder setPeptideSequence(final String label) {
            if (label == null) {
                // A null label is rejected with a NullPointerException.
                throw null;
            }
            // Kept as a String, so getPeptideSequence on the built message needs no decoding.
            this.label = label;
            this.onChanged();
            return this;
        }
        
        /**
         * Stores weight, field 13.
         */
        public final Builder setMassDiff(final float weight) {
            this.weight = weight;
            this.onChanged();
            return this;
        }
        
        /**
         * Copy-on-write: the list is copied only when the builder does not yet own a writable one.
         */
        private void ensureSamplesMutable() {
            // Bit 0 clear means the list is shared with a message or is the immutable empty
            // default.
            if ((this.presence & 0x1) == 0x0) {
                // A new writable copy; the list it came from, possibly held by built messages, is
                // not touched.
                this.samples = mutableCopy(this.samples);
                this.presence |= 0x1;
            }
        }
        
        /**
         * Appends one float to samples, field 14: after building with [1.0], adding 2.0 copies
         * first, so the message keeps [1.0] while the builder holds [1.0, 2.0].
         */
        public final Builder addModMasses(final float n) {
            this.ensureSamplesMutable();
            this.samples.addFloat(n);
            this.onChanged();
            return this;
        }
        
        /**
         * Stores scale, field 15.
         */
        public final Builder setNTermMass(final float scale) {
            this.scale = scale;
            this.onChanged();
            return this;
        }
        
        /**
         * Stores offset, field 16.
         */
        public final Builder setCTermMass(final float offset) {
            this.offset = offset;
            this.onChanged();
            return this;
        }
        
        /**
         * Stores enabled, field 17.
         */
        public final Builder setIsDecoy(final boolean enabled) {
            this.enabled = enabled;
            this.onChanged();
            return this;
        }
        
        /**
         * Stores title, field 18, as given.
         */
        public final Builder setProteins(final String title) {
            this.title = title;
            this.onChanged();
            return this;
        }
        
        /**
         * Replaces the unknown field set, through the base class.
         */
        private Builder setUnknownFieldsInternal(final UnknownFieldSet unknownFieldSet) {
            return (Builder)super.setUnknownFields(unknownFieldSet);
        }
        
        /**
         * Merges into the existing unknown field set, through the base class.
         */
        private Builder mergeUnknownFieldsInternal(final UnknownFieldSet unknownFieldSet) {
            return (Builder)super.mergeUnknownFields(unknownFieldSet);
        }
        
        /**
         * The methods with numbered suffixes forward to the same private helpers as the overrides
         * and differ only in declared return type.
         */
        public final GeneratedMessageV3.Builder mergeUnknownFields_3(final UnknownFieldSet set) {
            return this.mergeUnknownFieldsInternal(set);
        }
        
        public final GeneratedMessageV3.Builder setUnknownFields_2(final UnknownFieldSet set) {
            return this.setUnknownFieldsInternal(set);
        }
        
        public final GeneratedMessageV3.Builder addRepeatedField_2(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return this.addRepeatedFieldValue(fieldDescriptor, o);
        }
        
        public final GeneratedMessageV3.Builder setRepeatedField_2(final Descriptors.FieldDescriptor fieldDescriptor, final int n, final Object o) {
            return this.setRepeatedFieldValue(fieldDescriptor, n, o);
        }
        
        public final GeneratedMessageV3.Builder clearOneof_3(final Descriptors.OneofDescriptor oneofDescriptor) {
            return this.clearOneofValue(oneofDescriptor);
        }
        
        public final GeneratedMessageV3.Builder clearField_2(final Descriptors.FieldDescriptor fieldDescriptor) {
            return this.clearFieldValue(fieldDescriptor);
        }
        
        public final GeneratedMessageV3.Builder setField_2(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return this.setFieldValue(fieldDescriptor, o);
        }
        
        public final GeneratedMessageV3.Builder clear_4() {
            return this.resetFields();
        }
        
        /**
         * Delegates to the base class clone and narrows the return type to Builder.
         */
        @Override
        public final Builder clone() {
            return (Builder)super.clone();
        }
        
        public final AbstractMessage.Builder mergeUnknownFields_2(final UnknownFieldSet set) {
            return this.mergeUnknownFieldsInternal(set);
        }
        
        public final AbstractMessage.Builder mergeFrom_2(final Message message) {
            return this.mergeGeneric(message);
        }
        
        public final AbstractMessage.Builder clear_2() {
            return this.resetFields();
        }
        
        public final AbstractMessage.Builder clearOneof_2(final Descriptors.OneofDescriptor oneofDescriptor) {
            return this.clearOneofValue(oneofDescriptor);
        }
        
        /**
         * The typed overrides from here down forward to the private helpers above.
         */
        @Override
        public final Builder mergeUnknownFields(final UnknownFieldSet set) {
            return this.mergeUnknownFieldsInternal(set);
        }
        
        @Override
        public final Builder setUnknownFields(final UnknownFieldSet set) {
            return this.setUnknownFieldsInternal(set);
        }
        
        @Override
        public final Builder addRepeatedField(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return this.addRepeatedFieldValue(fieldDescriptor, o);
        }
        
        @Override
        public final Builder setRepeatedField(final Descriptors.FieldDescriptor fieldDescriptor, final int n, final Object o) {
            return this.setRepeatedFieldValue(fieldDescriptor, n, o);
        }
        
        @Override
        public final Builder clearOneof(final Descriptors.OneofDescriptor oneofDescriptor) {
            return this.clearOneofValue(oneofDescriptor);
        }
        
        @Override
        public final Builder clearField(final Descriptors.FieldDescriptor fieldDescriptor) {
            return this.clearFieldValue(fieldDescriptor);
        }
        
        @Override
        public final Builder setField(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return this.setFieldValue(fieldDescriptor, o);
        }
        
        /**
         * Dispatches through mergeGeneric, so ResultReply input is merged field by field.
         */
        @Override
        public final Builder mergeFrom(final Message message) {
            return this.mergeGeneric(message);
        }
        
        public final Message.Builder clear_3() {
            return this.resetFields();
        }
        
        /**
         * build, with the result typed as MessageLite.
         */
        public final MessageLite build_2() {
            return (MessageLite)this.build();
        }
        
        /**
         * Resets every field and the unknown fields, and returns this builder.
         */
        @Override
        public final Builder clear() {
            return this.resetFields();
        }
        
        /**
         * The message's shared default instance, typed as MessageLite.
         */
        public final MessageLite getDefaultInstanceForType_2() {
            return (MessageLite)ResultReply.getDefaultInstance();
        }
        
        @Override
        public final Message getDefaultInstanceForType() {
            return (Message)ResultReply.getDefaultInstance();
        }
        
        /**
         * Forwards to the no-argument constructor; the byte only selects this overload.
         */
        Builder(final byte b) {
            this();
        }
        
        /**
         * Forwards to the parent constructor; the byte only selects this overload.
         */
        Builder(final BuilderParent builderParent, final byte b) {
            this(builderParent);
        }
    }
}
