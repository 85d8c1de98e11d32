/*
 * Defines a protobuf-lite message, WidevinePsshData, with a nested EntitledKey message, two
 * number-backed enums (Algorithm and Type) and a Builder for each message, all inside a holder
 * class that cannot be instantiated. Bytes come in through the static parseFrom and
 * parseDelimitedFrom methods, which hand DEFAULT_INSTANCE to the library; the library then calls
 * dynamicMethod with MERGE_FROM_STREAM to decode tag by tag into a fresh instance, and writeTo and
 * getSerializedSize do the reverse. Each message keeps the presence of its optional fields in one
 * bitField0_ int, and keeps repeated fields in protobuf lists that are frozen by makeImmutable and
 * copied before any change. Builders never change a frozen message: each builder setter calls
 * copyOnWrite first and then forwards to a private mutator on the message.
 */
package dorsafen.otv.sdk.ext;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the nested message types; the private constructor and the lack of instance members
 * mean it exists only as a namespace.
 */
public final class WidevinePsshDataBuilderParser {
    private WidevinePsshDataBuilderParser() {
    }

    /**
     * Leaves the registry unchanged, because none of the messages here declares extensions;
     * callers may skip this call or pass any registry.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Read-only view shared by WidevinePsshData and its Builder, so code can read fields without
     * knowing whether it holds a finished message or one still being built. On the message the
     * list getters return the internal lists; on the Builder they return unmodifiable wrappers.
     */
    public interface WidevinePsshDataOrBuilder extends MessageLiteOrBuilder {
        List<ByteString> getKeyIdsList();

        int getKeyIdsCount();

        ByteString getKeyIds(int index);

        boolean hasContentId();

        ByteString getContentId();

        boolean hasCryptoPeriodIndex();

        int getCryptoPeriodIndex();

        boolean hasProtectionScheme();

        int getProtectionScheme();

        boolean hasCryptoPeriodSeconds();

        int getCryptoPeriodSeconds();

        boolean hasType();

        /**
         * Gives SINGLE when the field is absent, so callers need hasType() to tell "unset" apart
         * from an explicit SINGLE.
         */
        WidevinePsshData.Type getType();

        boolean hasKeySequence();

        int getKeySequence();

        List<ByteString> getGroupIdsList();

        int getGroupIdsCount();

        ByteString getGroupIds(int index);

        List<WidevinePsshData.EntitledKey> getEntitledKeysList();

        WidevinePsshData.EntitledKey getEntitledKeys(int index);

        int getEntitledKeysCount();

        /**
         * The accessors marked deprecated still read real fields (numbers 1, 3, 5, 6 and 8), which
         * are parsed and written like the others.
         */
        @Deprecated
        boolean hasAlgorithm();

        @Deprecated
        WidevinePsshData.Algorithm getAlgorithm();

        @Deprecated
        boolean hasProvider();

        @Deprecated
        String getProvider();

        @Deprecated
        ByteString getProviderBytes();

        @Deprecated
        boolean hasTrackType();

        @Deprecated
        String getTrackType();

        @Deprecated
        ByteString getTrackTypeBytes();

        @Deprecated
        boolean hasPolicy();

        @Deprecated
        String getPolicy();

        @Deprecated
        ByteString getPolicyBytes();

        @Deprecated
        boolean hasGroupedLicense();

        @Deprecated
        ByteString getGroupedLicense();
    }

    /**
     * Immutable message once built or parsed. Its mutators are private and are reached only
     * through Builder (after copyOnWrite) or during MERGE_FROM_STREAM on a fresh instance, so a
     * message handed to callers never changes.
     */
    public static final class WidevinePsshData extends GeneratedMessageLite<WidevinePsshData, WidevinePsshData.Builder> implements WidevinePsshDataOrBuilder {
        /**
         * Shared frozen instance with every field at its default. It is the template for parsing
         * and for newBuilder, and clear* methods read their default values from it.
         */
        private static final WidevinePsshData DEFAULT_INSTANCE;
        /**
         * Created lazily in GET_PARSER; volatile so the double-checked locking there publishes a
         * fully built parser to other threads.
         */
        private static volatile Parser<WidevinePsshData> PARSER;
        // Presence bits of the optional fields.
        private int bitField0_;
        /**
         * Presence bits in bitField0_: 1 contentId, 2 cryptoPeriodIndex, 4 protectionScheme, 8
         * cryptoPeriodSeconds, 16 type, 32 keySequence, 64 algorithm, 128 provider, 256 trackType,
         * 512 policy, 1024 groupedLicense; the three repeated fields have no bit and count as
         * present when non-empty. Each *_FIELD_NUMBER is the wire field number, and the tag byte
         * is number << 3 | wire type, e.g. 2 << 3 | 2 = 18 for a key id.
         */
        public static final int KEY_IDS_FIELD_NUMBER = 2;
        /**
         * Starts as the library's shared immutable empty list; the first add replaces it with a
         * private mutable copy, so instances never share a list they change.
         */
        private Internal.ProtobufList<ByteString> keyIds_ = emptyProtobufList();
        /**
         * Field 4 is length-delimited, so its tag is 4 << 3 | 2 = 34, the case that reads it in
         * MERGE_FROM_STREAM.
         */
        public static final int CONTENT_ID_FIELD_NUMBER = 4;
        private ByteString contentId_ = ByteString.EMPTY;
        public static final int CRYPTO_PERIOD_INDEX_FIELD_NUMBER = 7;
        /**
         * Kept in a signed int but written and read as an unsigned 32-bit varint, so a wire value
         * above 2147483647 comes back negative here.
         */
        private int cryptoPeriodIndex_;
        public static final int PROTECTION_SCHEME_FIELD_NUMBER = 9;
        private int protectionScheme_;
        public static final int CRYPTO_PERIOD_SECONDS_FIELD_NUMBER = 10;
        private int cryptoPeriodSeconds_;
        public static final int TYPE_FIELD_NUMBER = 11;
        /**
         * Holds the raw number of a Type, not the enum itself; parsing stores only numbers that
         * Type.forNumber knows.
         */
        private int type_;
        public static final int KEY_SEQUENCE_FIELD_NUMBER = 12;
        private int keySequence_;
        public static final int GROUP_IDS_FIELD_NUMBER = 13;
        private Internal.ProtobufList<ByteString> groupIds_ = emptyProtobufList();
        public static final int ENTITLED_KEYS_FIELD_NUMBER = 14;
        private Internal.ProtobufList<EntitledKey> entitledKeys_ = emptyProtobufList();
        public static final int ALGORITHM_FIELD_NUMBER = 1;
        /**
         * Raw Algorithm number; 0 is the default and matches UNENCRYPTED.
         */
        private int algorithm_;
        public static final int PROVIDER_FIELD_NUMBER = 3;
        /**
         * String fields start as "" rather than null, and their setters reject null, so getters
         * never return null.
         */
        private String provider_ = "";
        public static final int TRACK_TYPE_FIELD_NUMBER = 5;
        private String trackType_ = "";
        public static final int POLICY_FIELD_NUMBER = 6;
        private String policy_ = "";
        public static final int GROUPED_LICENSE_FIELD_NUMBER = 8;
        private ByteString groupedLicense_ = ByteString.EMPTY;

        /**
         * Instances come only from NEW_MUTABLE_INSTANCE in dynamicMethod and from the static
         * initializer.
         */
        private WidevinePsshData() {
        }

        /**
         * Returns the live internal list, with no copy. On a built message it has been made
         * immutable, so callers cannot change the message through it.
         */
        public List<ByteString> getKeyIdsList() {
            return this.keyIds_;
        }

        public int getKeyIdsCount() {
            return this.keyIds_.size();
        }

        /**
         * Bounds are checked by the list itself: an index outside 0..count-1 throws
         * IndexOutOfBoundsException.
         */
        public ByteString getKeyIds(int index) {
            return this.keyIds_.get(index);
        }

        /**
         * A copy is needed because the list may be the shared empty list or one frozen by
         * MAKE_IMMUTABLE; changing either in place would throw, or in the shared case would affect
         * every instance using it.
         */
        private void ensureKeyIdsIsMutable() {
            if (!this.keyIds_.isModifiable()) {
                this.keyIds_ = mutableCopy(this.keyIds_);
            }
        }

        /**
         * Replaces an existing element only; index must already be below getKeyIdsCount(), and
         * appending goes through addKeyIds.
         */
        private void setKeyIds(int index, ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.ensureKeyIdsIsMutable();
                this.keyIds_.set(index, value);
            }
        }

        /**
         * Null is rejected before the list is touched, so a failed call leaves the list and its
         * mutability as they were.
         */
        private void addKeyIds(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.ensureKeyIdsIsMutable();
                this.keyIds_.add(value);
            }
        }

        /**
         * Appends the elements of values in iteration order after the existing ones; duplicates
         * are kept, because repeated fields are plain sequences.
         */
        private void addAllKeyIds(Iterable<? extends ByteString> values) {
            this.ensureKeyIdsIsMutable();
            AbstractMessageLite.addAll(values, this.keyIds_);
        }

        /**
         * Swaps in the shared empty list instead of clearing in place, so a list that an earlier
         * built message still holds stays intact.
         */
        private void clearKeyIds() {
            this.keyIds_ = emptyProtobufList();
        }

        /**
         * Bit 1 records presence; a present contentId can still be an empty ByteString, and it is
         * then written as a zero-length field.
         */
        public boolean hasContentId() {
            return (this.bitField0_ & 1) == 1;
        }

        public ByteString getContentId() {
            return this.contentId_;
        }

        /**
         * The presence bit is set even for ByteString.EMPTY, so an explicit empty value is
         * written, while an unset one is not.
         */
        private void setContentId(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 1;
                this.contentId_ = value;
            }
        }

        private void clearContentId() {
            // -2 is ~1, so only the contentId bit is cleared; the value goes back to the default
            // instance's EMPTY.
            this.bitField0_ &= -2;
            this.contentId_ = getDefaultInstance().getContentId();
        }

        public boolean hasCryptoPeriodIndex() {
            // Presence bit 2; getCryptoPeriodIndex returns 0 when this is false, the same as an
            // explicit 0.
            return (this.bitField0_ & 2) == 2;
        }

        public int getCryptoPeriodIndex() {
            return this.cryptoPeriodIndex_;
        }

        /**
         * Any int is accepted with no range check; see the unsigned encoding noted on
         * cryptoPeriodIndex_.
         */
        private void setCryptoPeriodIndex(int value) {
            this.bitField0_ |= 2;
            this.cryptoPeriodIndex_ = value;
        }

        private void clearCryptoPeriodIndex() {
            // -3 is ~2; clears only this field's bit and resets the value to 0.
            this.bitField0_ &= -3;
            this.cryptoPeriodIndex_ = 0;
        }

        public boolean hasProtectionScheme() {
            // Presence bit 4 for protectionScheme, which is a plain uint32 on the wire rather than
            // an enum.
            return (this.bitField0_ & 4) == 4;
        }

        public int getProtectionScheme() {
            return this.protectionScheme_;
        }

        private void setProtectionScheme(int value) {
            this.bitField0_ |= 4;
            this.protectionScheme_ = value;
        }

        private void clearProtectionScheme() {
            // -5 is ~4.
            this.bitField0_ &= -5;
            this.protectionScheme_ = 0;
        }

        public boolean hasCryptoPeriodSeconds() {
            // Presence bit 8.
            return (this.bitField0_ & 8) == 8;
        }

        public int getCryptoPeriodSeconds() {
            return this.cryptoPeriodSeconds_;
        }

        private void setCryptoPeriodSeconds(int value) {
            this.bitField0_ |= 8;
            this.cryptoPeriodSeconds_ = value;
        }

        private void clearCryptoPeriodSeconds() {
            // -9 is ~8.
            this.bitField0_ &= -9;
            this.cryptoPeriodSeconds_ = 0;
        }

        public boolean hasType() {
            // Presence bit 16.
            return (this.bitField0_ & 16) == 16;
        }

        public WidevinePsshData.Type getType() {
            // Maps the stored number back to a constant; the SINGLE fallback covers any number
            // forNumber does not know, so this getter never returns null.
            WidevinePsshData.Type result = WidevinePsshData.Type.forNumber(this.type_);
            return result == null ? WidevinePsshData.Type.SINGLE : result;
        }

        /**
         * Stores getNumber() of the constant, e.g. ENTITLED_KEY is stored as 2, and marks the
         * field present.
         */
        private void setType(WidevinePsshData.Type value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 16;
                this.type_ = value.getNumber();
            }
        }

        private void clearType() {
            // -17 is ~16; resetting to 0 makes getType() return SINGLE again.
            this.bitField0_ &= -17;
            this.type_ = 0;
        }

        public boolean hasKeySequence() {
            // Presence bit 32.
            return (this.bitField0_ & 32) == 32;
        }

        public int getKeySequence() {
            return this.keySequence_;
        }

        private void setKeySequence(int value) {
            this.bitField0_ |= 32;
            this.keySequence_ = value;
        }

        private void clearKeySequence() {
            // -33 is ~32.
            this.bitField0_ &= -33;
            this.keySequence_ = 0;
        }

        /**
         * Repeated field 13, handled exactly like keyIds: a live list, frozen on build, copied
         * before change.
         */
        public List<ByteString> getGroupIdsList() {
            return this.groupIds_;
        }

        public int getGroupIdsCount() {
            return this.groupIds_.size();
        }

        public ByteString getGroupIds(int index) {
            return this.groupIds_.get(index);
        }

        /**
         * Same copy-before-change rule as ensureKeyIdsIsMutable, for the same reasons.
         */
        private void ensureGroupIdsIsMutable() {
            if (!this.groupIds_.isModifiable()) {
                this.groupIds_ = mutableCopy(this.groupIds_);
            }
        }

        private void setGroupIds(int index, ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.ensureGroupIdsIsMutable();
                this.groupIds_.set(index, value);
            }
        }

        private void addGroupIds(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.ensureGroupIdsIsMutable();
                this.groupIds_.add(value);
            }
        }

        private void addAllGroupIds(Iterable<? extends ByteString> values) {
            this.ensureGroupIdsIsMutable();
            AbstractMessageLite.addAll(values, this.groupIds_);
        }

        /**
         * Swaps in the shared empty list rather than clearing a list an earlier message may hold.
         */
        private void clearGroupIds() {
            this.groupIds_ = emptyProtobufList();
        }

        /**
         * Same list as getEntitledKeysOrBuilderList; the two differ only in element type as seen
         * by the caller.
         */
        public List<EntitledKey> getEntitledKeysList() {
            return this.entitledKeys_;
        }

        public List<? extends WidevinePsshData.EntitledKeyOrBuilder> getEntitledKeysOrBuilderList() {
            return this.entitledKeys_;
        }

        public int getEntitledKeysCount() {
            return this.entitledKeys_.size();
        }

        public WidevinePsshData.EntitledKey getEntitledKeys(int index) {
            return this.entitledKeys_.get(index);
        }

        public WidevinePsshData.EntitledKeyOrBuilder getEntitledKeysOrBuilder(int index) {
            return this.entitledKeys_.get(index);
        }

        /**
         * Copy-before-change for the nested message list, so frozen or shared lists are never
         * modified.
         */
        private void ensureEntitledKeysIsMutable() {
            if (!this.entitledKeys_.isModifiable()) {
                this.entitledKeys_ = mutableCopy(this.entitledKeys_);
            }
        }

        private void setEntitledKeys(int index, WidevinePsshData.EntitledKey value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.ensureEntitledKeysIsMutable();
                this.entitledKeys_.set(index, value);
            }
        }

        /**
         * Calls build() on the given builder at this point; the stored element is that built
         * message, and later changes made through the same builder go to a copy and do not reach
         * it.
         */
        private void setEntitledKeys(int index, WidevinePsshData.EntitledKey.Builder builderForValue) {
            this.ensureEntitledKeysIsMutable();
            this.entitledKeys_.set(index, builderForValue.build());
        }

        private void addEntitledKeys(WidevinePsshData.EntitledKey value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.ensureEntitledKeysIsMutable();
                this.entitledKeys_.add(value);
            }
        }

        /**
         * Inserts at index and shifts later elements up; index may equal the count, which appends.
         */
        private void addEntitledKeys(int index, WidevinePsshData.EntitledKey value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.ensureEntitledKeysIsMutable();
                this.entitledKeys_.add(index, value);
            }
        }

        private void addEntitledKeys(WidevinePsshData.EntitledKey.Builder builderForValue) {
            this.ensureEntitledKeysIsMutable();
            this.entitledKeys_.add(builderForValue.build());
        }

        private void addEntitledKeys(int index, WidevinePsshData.EntitledKey.Builder builderForValue) {
            this.ensureEntitledKeysIsMutable();
            this.entitledKeys_.add(index, builderForValue.build());
        }

        /**
         * Appends in iteration order; elements must already be built messages.
         */
        private void addAllEntitledKeys(Iterable<? extends WidevinePsshData.EntitledKey> values) {
            this.ensureEntitledKeysIsMutable();
            AbstractMessageLite.addAll(values, this.entitledKeys_);
        }

        private void clearEntitledKeys() {
            this.entitledKeys_ = emptyProtobufList();
        }

        /**
         * Removes the element at index and shifts later ones down; throws
         * IndexOutOfBoundsException when index is not below the count.
         */
        private void removeEntitledKeys(int index) {
            this.ensureEntitledKeysIsMutable();
            this.entitledKeys_.remove(index);
        }

        @Deprecated
        public boolean hasAlgorithm() {
            // Presence bit 64.
            return (this.bitField0_ & 64) == 64;
        }

        @Deprecated
        public WidevinePsshData.Algorithm getAlgorithm() {
            // Gives UNENCRYPTED when absent or when the stored number is unknown to Algorithm.
            WidevinePsshData.Algorithm result = WidevinePsshData.Algorithm.forNumber(this.algorithm_);
            return result == null ? WidevinePsshData.Algorithm.UNENCRYPTED : result;
        }

        /**
         * Stores the constant's number, e.g. AESCTR as 1.
         */
        private void setAlgorithm(WidevinePsshData.Algorithm value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 64;
                this.algorithm_ = value.getNumber();
            }
        }

        private void clearAlgorithm() {
            // -65 is ~64; 0 matches UNENCRYPTED.
            this.bitField0_ &= -65;
            this.algorithm_ = 0;
        }

        @Deprecated
        public boolean hasProvider() {
            // Presence bit 128.
            return (this.bitField0_ & 128) == 128;
        }

        @Deprecated
        public String getProvider() {
            return this.provider_;
        }

        @Deprecated
        public ByteString getProviderBytes() {
            // Encodes the String to UTF-8 anew on each call; nothing is cached, so a caller that
            // needs it often should keep the result.
            return ByteString.copyFromUtf8(this.provider_);
        }

        /**
         * Stores the String as given; it is encoded to UTF-8 only when written.
         */
        private void setProvider(String value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 128;
                this.provider_ = value;
            }
        }

        private void clearProvider() {
            // -129 is ~128; the value goes back to the default instance's "".
            this.bitField0_ &= -129;
            this.provider_ = getDefaultInstance().getProvider();
        }

        /**
         * Decodes the bytes as UTF-8 into the String field; the field keeps only the decoded
         * String, not the original bytes.
         */
        private void setProviderBytes(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 128;
                this.provider_ = value.toStringUtf8();
            }
        }

        @Deprecated
        public boolean hasTrackType() {
            // Presence bit 256.
            return (this.bitField0_ & 256) == 256;
        }

        @Deprecated
        public String getTrackType() {
            return this.trackType_;
        }

        @Deprecated
        public ByteString getTrackTypeBytes() {
            return ByteString.copyFromUtf8(this.trackType_);
        }

        private void setTrackType(String value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 256;
                this.trackType_ = value;
            }
        }

        private void clearTrackType() {
            // -257 is ~256.
            this.bitField0_ &= -257;
            this.trackType_ = getDefaultInstance().getTrackType();
        }

        /**
         * Same UTF-8 decoding as setProviderBytes, for the track type.
         */
        private void setTrackTypeBytes(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 256;
                this.trackType_ = value.toStringUtf8();
            }
        }

        @Deprecated
        public boolean hasPolicy() {
            // Presence bit 512.
            return (this.bitField0_ & 512) == 512;
        }

        @Deprecated
        public String getPolicy() {
            return this.policy_;
        }

        @Deprecated
        public ByteString getPolicyBytes() {
            return ByteString.copyFromUtf8(this.policy_);
        }

        private void setPolicy(String value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 512;
                this.policy_ = value;
            }
        }

        private void clearPolicy() {
            // -513 is ~512.
            this.bitField0_ &= -513;
            this.policy_ = getDefaultInstance().getPolicy();
        }

        /**
         * Same UTF-8 decoding as setProviderBytes, for the policy.
         */
        private void setPolicyBytes(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 512;
                this.policy_ = value.toStringUtf8();
            }
        }

        @Deprecated
        public boolean hasGroupedLicense() {
            // Presence bit 1024.
            return (this.bitField0_ & 1024) == 1024;
        }

        @Deprecated
        public ByteString getGroupedLicense() {
            return this.groupedLicense_;
        }

        private void setGroupedLicense(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.bitField0_ |= 1024;
                this.groupedLicense_ = value;
            }
        }

        private void clearGroupedLicense() {
            // -1025 is ~1024.
            this.bitField0_ &= -1025;
            this.groupedLicense_ = getDefaultInstance().getGroupedLicense();
        }

        /**
         * Writes fields in ascending field-number order, 1 to 14, and then unknown fields.
         * Presence bits decide what is written, not whether a value differs from its default, so
         * an explicitly set 0 or empty value is still emitted.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 64) == 64) {
                output.writeEnum(1, this.algorithm_);
            }

            int i;
            // Each key id is a separate field-2 record (tag byte 18, length, bytes); bytes cannot
            // be packed, so the count on the wire equals the list size.
            for(i = 0; i < this.keyIds_.size(); ++i) {
                output.writeBytes(2, this.keyIds_.get(i));
            }

            if ((this.bitField0_ & 128) == 128) {
                output.writeString(3, this.getProvider());
            }

            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(4, this.contentId_);
            }

            if ((this.bitField0_ & 256) == 256) {
                output.writeString(5, this.getTrackType());
            }

            if ((this.bitField0_ & 512) == 512) {
                output.writeString(6, this.getPolicy());
            }

            if ((this.bitField0_ & 2) == 2) {
                // uint32 encoding: a negative int is written as its unsigned value and takes five
                // varint bytes.
                output.writeUInt32(7, this.cryptoPeriodIndex_);
            }

            if ((this.bitField0_ & 1024) == 1024) {
                output.writeBytes(8, this.groupedLicense_);
            }

            if ((this.bitField0_ & 4) == 4) {
                output.writeUInt32(9, this.protectionScheme_);
            }

            if ((this.bitField0_ & 8) == 8) {
                output.writeUInt32(10, this.cryptoPeriodSeconds_);
            }

            if ((this.bitField0_ & 16) == 16) {
                output.writeEnum(11, this.type_);
            }

            if ((this.bitField0_ & 32) == 32) {
                output.writeUInt32(12, this.keySequence_);
            }

            for(i = 0; i < this.groupIds_.size(); ++i) {
                output.writeBytes(13, this.groupIds_.get(i));
            }

            for(i = 0; i < this.entitledKeys_.size(); ++i) {
                // Each nested key is written as tag 114, a length, then its own writeTo output.
                output.writeMessage(14, this.entitledKeys_.get(i));
            }

            // Unknown fields include enum numbers that MERGE_FROM_STREAM did not recognise, so
            // they survive a round trip but come out after all known fields.
            this.unknownFields.writeTo(output);
        }

        /**
         * Must count exactly what writeTo writes, because the two are used together when
         * serializing.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            // -1 means the size has not been computed yet; once computed it is cached, which
            // relies on the fields not changing after the message is built.
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 64) == 64) {
                    size += CodedOutputStream.computeEnumSize(1, this.algorithm_);
                }

                // Repeated bytes fields are sized as payload without tags first; the tag bytes are
                // added next, one per element.
                int dataSize = 0;

                int i;
                for(i = 0; i < this.keyIds_.size(); ++i) {
                    dataSize += CodedOutputStream.computeBytesSizeNoTag(this.keyIds_.get(i));
                }

                size += dataSize;
                // Tag 18 fits in one varint byte, so each key id adds one byte. Example: two
                // 16-byte ids give 2 × (1 length byte + 16) = 34, plus 2 tag bytes = 36.
                size += 1 * this.getKeyIdsList().size();
                if ((this.bitField0_ & 128) == 128) {
                    size += CodedOutputStream.computeStringSize(3, this.getProvider());
                }

                if ((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(4, this.contentId_);
                }

                if ((this.bitField0_ & 256) == 256) {
                    size += CodedOutputStream.computeStringSize(5, this.getTrackType());
                }

                if ((this.bitField0_ & 512) == 512) {
                    size += CodedOutputStream.computeStringSize(6, this.getPolicy());
                }

                if ((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeUInt32Size(7, this.cryptoPeriodIndex_);
                }

                if ((this.bitField0_ & 1024) == 1024) {
                    size += CodedOutputStream.computeBytesSize(8, this.groupedLicense_);
                }

                if ((this.bitField0_ & 4) == 4) {
                    size += CodedOutputStream.computeUInt32Size(9, this.protectionScheme_);
                }

                if ((this.bitField0_ & 8) == 8) {
                    size += CodedOutputStream.computeUInt32Size(10, this.cryptoPeriodSeconds_);
                }

                if ((this.bitField0_ & 16) == 16) {
                    size += CodedOutputStream.computeEnumSize(11, this.type_);
                }

                if ((this.bitField0_ & 32) == 32) {
                    size += CodedOutputStream.computeUInt32Size(12, this.keySequence_);
                }

                dataSize = 0;

                for(i = 0; i < this.groupIds_.size(); ++i) {
                    dataSize += CodedOutputStream.computeBytesSizeNoTag(this.groupIds_.get(i));
                }

                size += dataSize;
                // Tag 106 (13 << 3 | 2) is below 128 and so also takes a single byte per group id.
                size += 1 * this.getGroupIdsList().size();

                for(i = 0; i < this.entitledKeys_.size(); ++i) {
                    // computeMessageSize counts the tag, the length varint and the nested
                    // message's own getSerializedSize, which caches inside each EntitledKey.
                    size += CodedOutputStream.computeMessageSize(14, this.entitledKeys_.get(i));
                }

                size += this.unknownFields.getSerializedSize();
                // Cached so that writing length-delimited messages does not size the same tree
                // again.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * All parseFrom overloads pass DEFAULT_INSTANCE as the template to the library helpers,
         * which end in MERGE_FROM_STREAM on a new instance; fields absent from the input keep
         * their defaults and report has* false.
         */
        public static WidevinePsshData parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static WidevinePsshData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static WidevinePsshData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static WidevinePsshData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static WidevinePsshData parseFrom(InputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static WidevinePsshData parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then that many bytes as one message, so several
         * messages can be read one after another from a single stream.
         */
        public static WidevinePsshData parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static WidevinePsshData parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static WidevinePsshData parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static WidevinePsshData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Starts from the default instance, so a new builder has every field unset.
         */
        public static WidevinePsshData.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies every field that prototype has set into a fresh builder through the VISIT merge;
         * repeated fields are appended to the empty lists.
         */
        public static WidevinePsshData.Builder newBuilder(WidevinePsshData prototype) {
            return ((WidevinePsshData.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Single entry point through which the protobuf-lite runtime asks the message to create,
         * freeze, merge, parse or describe itself; the cases below answer each request.
         */
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    // Fresh, mutable, all-default instance used as the target of parsing and of
                    // builders.
                    return new WidevinePsshData();
                case IS_INITIALIZED:
                    // Any non-null answer reports the message as initialized; returning
                    // DEFAULT_INSTANCE serves as that non-null value.
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Freezes only the three lists; scalar fields cannot change anyway, because
                    // their mutators are private.
                    this.keyIds_.makeImmutable();
                    this.groupIds_.makeImmutable();
                    this.entitledKeys_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new WidevinePsshData.Builder();
                case VISIT:
                    // Merges or compares field by field with other through the visitor. With the
                    // merge visitor a field that other has set replaces this one, and repeated
                    // fields from other are appended.
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor)arg0;
                    WidevinePsshData other = (WidevinePsshData)arg1;
                    this.keyIds_ = visitor.visitList(this.keyIds_, other.keyIds_);
                    this.contentId_ = visitor.visitByteString(this.hasContentId(), this.contentId_, other.hasContentId(), other.contentId_);
                    this.cryptoPeriodIndex_ = visitor.visitInt(this.hasCryptoPeriodIndex(), this.cryptoPeriodIndex_, other.hasCryptoPeriodIndex(), other.cryptoPeriodIndex_);
                    this.protectionScheme_ = visitor.visitInt(this.hasProtectionScheme(), this.protectionScheme_, other.hasProtectionScheme(), other.protectionScheme_);
                    this.cryptoPeriodSeconds_ = visitor.visitInt(this.hasCryptoPeriodSeconds(), this.cryptoPeriodSeconds_, other.hasCryptoPeriodSeconds(), other.cryptoPeriodSeconds_);
                    this.type_ = visitor.visitInt(this.hasType(), this.type_, other.hasType(), other.type_);
                    this.keySequence_ = visitor.visitInt(this.hasKeySequence(), this.keySequence_, other.hasKeySequence(), other.keySequence_);
                    this.groupIds_ = visitor.visitList(this.groupIds_, other.groupIds_);
                    this.entitledKeys_ = visitor.visitList(this.entitledKeys_, other.entitledKeys_);
                    this.algorithm_ = visitor.visitInt(this.hasAlgorithm(), this.algorithm_, other.hasAlgorithm(), other.algorithm_);
                    this.provider_ = visitor.visitString(this.hasProvider(), this.provider_, other.hasProvider(), other.provider_);
                    this.trackType_ = visitor.visitString(this.hasTrackType(), this.trackType_, other.hasTrackType(), other.trackType_);
                    this.policy_ = visitor.visitString(this.hasPolicy(), this.policy_, other.hasPolicy(), other.policy_);
                    this.groupedLicense_ = visitor.visitByteString(this.hasGroupedLicense(), this.groupedLicense_, other.hasGroupedLicense(), other.groupedLicense_);
                    // Presence bits are combined only for a merge, so fields set in either message
                    // count as set afterward; other visitors leave the bits alone.
                    if (visitor == MergeFromVisitor.INSTANCE) {
                        this.bitField0_ |= other.bitField0_;
                    }

                    return this;
                case MERGE_FROM_STREAM:
                    // Reads tags until the end of input or a tag that ends the loop, storing each
                    // known field and setting its presence bit as it goes.
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            // readTag returns 0 at the end of the input, which the next case turns
                            // into the loop exit.
                            int tag = input.readTag();
                            String s;
                            int rawValue;
                            switch(tag) {
                                case 0:
                                    done = true;
                                    break;
                                // Tag 8 is field 1 as a varint. A number Algorithm does not know
                                // is kept as an unknown varint field, and neither algorithm_ nor
                                // its bit changes.
                                case 8: {
                                    rawValue = input.readEnum();
                                    WidevinePsshData.Algorithm value = WidevinePsshData.Algorithm.forNumber(rawValue);
                                    if (value == null) {
                                        super.mergeVarintField(1, rawValue);
                                    } else {
                                        this.bitField0_ |= 64;
                                        this.algorithm_ = rawValue;
                                    }
                                    break;
                                }
                                // Tag 18 is field 2, length-delimited; each occurrence appends, so
                                // repeated records build the list in wire order.
                                case 18:
                                    if (!this.keyIds_.isModifiable()) {
                                        this.keyIds_ = mutableCopy(this.keyIds_);
                                    }

                                    this.keyIds_.add(input.readBytes());
                                    break;
                                // Tag 26 is field 3. For every singular field a later occurrence
                                // overwrites an earlier one; only the last value is kept.
                                case 26:
                                    s = input.readString();
                                    this.bitField0_ |= 128;
                                    this.provider_ = s;
                                    break;
                                // Tag 34, field 4, stored as raw bytes.
                                case 34:
                                    this.bitField0_ |= 1;
                                    this.contentId_ = input.readBytes();
                                    break;
                                // Tag 42, field 5.
                                case 42:
                                    s = input.readString();
                                    this.bitField0_ |= 256;
                                    this.trackType_ = s;
                                    break;
                                // Tag 50, field 6.
                                case 50:
                                    s = input.readString();
                                    this.bitField0_ |= 512;
                                    this.policy_ = s;
                                    break;
                                // Tag 56 is field 7 as a varint.
                                case 56:
                                    this.bitField0_ |= 2;
                                    this.cryptoPeriodIndex_ = input.readUInt32();
                                    break;
                                // Tag 66, field 8, length-delimited bytes.
                                case 66:
                                    this.bitField0_ |= 1024;
                                    this.groupedLicense_ = input.readBytes();
                                    break;
                                // Tag 72, field 9 varint.
                                case 72:
                                    this.bitField0_ |= 4;
                                    this.protectionScheme_ = input.readUInt32();
                                    break;
                                // Tag 80, field 10 varint.
                                case 80:
                                    this.bitField0_ |= 8;
                                    this.cryptoPeriodSeconds_ = input.readUInt32();
                                    break;
                                // Tag 88 is field 11. Example: a raw value of 3 gives forNumber
                                // null, so 3 goes to the unknown fields, hasType() stays false and
                                // getType() returns SINGLE.
                                case 88: {
                                    rawValue = input.readEnum();
                                    WidevinePsshData.Type value = WidevinePsshData.Type.forNumber(rawValue);
                                    if (value == null) {
                                        super.mergeVarintField(11, rawValue);
                                    } else {
                                        this.bitField0_ |= 16;
                                        this.type_ = rawValue;
                                    }
                                    break;
                                }
                                // Tag 96, field 12 varint.
                                case 96:
                                    this.bitField0_ |= 32;
                                    this.keySequence_ = input.readUInt32();
                                    break;
                                // Tag 106, field 13; appends like field 2.
                                case 106:
                                    if (!this.groupIds_.isModifiable()) {
                                        this.groupIds_ = mutableCopy(this.groupIds_);
                                    }

                                    this.groupIds_.add(input.readBytes());
                                    break;
                                // Tag 114, field 14; each record is parsed as a full EntitledKey
                                // with the same extension registry and appended.
                                case 114:
                                    if (!this.entitledKeys_.isModifiable()) {
                                        this.entitledKeys_ = mutableCopy(this.entitledKeys_);
                                    }

                                    this.entitledKeys_.add(input.readMessage(WidevinePsshData.EntitledKey.parser(), extensionRegistry));
                                    break;
                                // Covers tags for unknown field numbers and known numbers sent
                                // with another wire type, e.g. field 2 as a varint (tag 16).
                                // parseUnknownField keeps such a field and returns false on an
                                // end-group tag, which stops the loop.
                                default:
                                    if (!this.parseUnknownField(tag, input)) {
                                        done = true;
                                    }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // dynamicMethod declares no checked exceptions, so the parse error is
                            // wrapped in a RuntimeException, with the partly filled message
                            // attached to it.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Plain I/O failures are turned into InvalidProtocolBufferException
                            // first, so every parse failure leaves here in the same wrapped form.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                // MERGE_FROM_STREAM has no break: once the loop ends, control falls into this
                // case, whose break leads to the final return of DEFAULT_INSTANCE, the same result
                // GET_DEFAULT_INSTANCE gives.
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    // Double-checked locking: the unlocked test skips the lock once the parser
                    // exists, and the test inside the lock stops two threads from both creating
                    // one.
                    if (PARSER == null) {
                        synchronized(WidevinePsshData.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }

            return DEFAULT_INSTANCE;
        }

        public static WidevinePsshData getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Goes through getParserForType, which reaches the GET_PARSER case, so every caller shares
         * one lazily created parser.
         */
        public static Parser<WidevinePsshData> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        static {
            // Runs before any static method can use DEFAULT_INSTANCE; freezing it right away lets
            // the one instance be shared by all parsing and building.
            DEFAULT_INSTANCE = new WidevinePsshData();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Maps wire numbers to constants: 0 is UNENCRYPTED and 1 is AESCTR.
         */
        public static enum Algorithm implements Internal.EnumLite {
            UNENCRYPTED(0),
            AESCTR(1);

            public static final int UNENCRYPTED_VALUE = 0;
            public static final int AESCTR_VALUE = 1;
            /**
             * Adapter the protobuf runtime uses to look up constants by number; it just delegates
             * to forNumber.
             */
            private static final Internal.EnumLiteMap<WidevinePsshData.Algorithm> internalValueMap = new Internal.EnumLiteMap<WidevinePsshData.Algorithm>() {
                public WidevinePsshData.Algorithm findValueByNumber(int number) {
                    return WidevinePsshData.Algorithm.forNumber(number);
                }
            };
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            /**
             * Marked deprecated, but it is the same as forNumber, including a null result for
             * unknown numbers.
             */
            @Deprecated
            public static WidevinePsshData.Algorithm valueOf(int value) {
                return forNumber(value);
            }

            /**
             * Returns null for any number not listed, e.g. 2; callers such as getAlgorithm and the
             * parser must handle that null.
             */
            public static WidevinePsshData.Algorithm forNumber(int value) {
                switch(value) {
                    case 0:
                        return UNENCRYPTED;
                    case 1:
                        return AESCTR;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<WidevinePsshData.Algorithm> internalGetValueMap() {
                return internalValueMap;
            }

            private Algorithm(int value) {
                this.value = value;
            }
        }

        /**
         * Read-only view shared by EntitledKey and its Builder.
         */
        public interface EntitledKeyOrBuilder extends MessageLiteOrBuilder {
            boolean hasEntitlementKeyId();

            ByteString getEntitlementKeyId();

            boolean hasKeyId();

            ByteString getKeyId();

            boolean hasKey();

            ByteString getKey();

            boolean hasIv();

            ByteString getIv();

            boolean hasEntitlementKeySizeBytes();

            int getEntitlementKeySizeBytes();
        }

        /**
         * Nested message for one key entry, stored in field 14 of WidevinePsshData. It follows the
         * same presence-bit, frozen-default and builder rules as the outer message, but has no
         * repeated fields.
         */
        public static final class EntitledKey extends GeneratedMessageLite<WidevinePsshData.EntitledKey, WidevinePsshData.EntitledKey.Builder> implements WidevinePsshData.EntitledKeyOrBuilder {
            /**
             * Frozen all-default instance used as template and as the source of defaults for
             * clear*.
             */
            private static final WidevinePsshData.EntitledKey DEFAULT_INSTANCE;
            private static volatile Parser<WidevinePsshData.EntitledKey> PARSER;
            // Presence bits of the optional fields.
            private int bitField0_;
            /**
             * Presence bits in this bitField0_: 1 entitlementKeyId, 2 keyId, 4 key, 8 iv, 16
             * entitlementKeySizeBytes.
             */
            public static final int ENTITLEMENT_KEY_ID_FIELD_NUMBER = 1;
            private ByteString entitlementKeyId_ = ByteString.EMPTY;
            public static final int KEY_ID_FIELD_NUMBER = 2;
            private ByteString keyId_ = ByteString.EMPTY;
            public static final int KEY_FIELD_NUMBER = 3;
            private ByteString key_ = ByteString.EMPTY;
            public static final int IV_FIELD_NUMBER = 4;
            private ByteString iv_ = ByteString.EMPTY;
            public static final int ENTITLEMENT_KEY_SIZE_BYTES_FIELD_NUMBER = 5;
            /**
             * Defaults to 32, not 0: getEntitlementKeySizeBytes returns 32 when the field is
             * absent, and clearEntitlementKeySizeBytes restores 32. The value is written only when
             * its bit is set.
             */
            private int entitlementKeySizeBytes_ = 32;

            /**
             * Instances come only from NEW_MUTABLE_INSTANCE and from the static initializer.
             */
            private EntitledKey() {
            }

            public boolean hasEntitlementKeyId() {
                return (this.bitField0_ & 1) == 1;
            }

            public ByteString getEntitlementKeyId() {
                return this.entitlementKeyId_;
            }

            /**
             * An explicit ByteString.EMPTY still sets the bit and is written as a zero-length
             * field.
             */
            private void setEntitlementKeyId(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.entitlementKeyId_ = value;
                }
            }

            private void clearEntitlementKeyId() {
                // -2 is ~1; the value goes back to EMPTY taken from the default instance.
                this.bitField0_ &= -2;
                this.entitlementKeyId_ = getDefaultInstance().getEntitlementKeyId();
            }

            public boolean hasKeyId() {
                return (this.bitField0_ & 2) == 2;
            }

            public ByteString getKeyId() {
                return this.keyId_;
            }

            private void setKeyId(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 2;
                    this.keyId_ = value;
                }
            }

            private void clearKeyId() {
                // -3 is ~2.
                this.bitField0_ &= -3;
                this.keyId_ = getDefaultInstance().getKeyId();
            }

            public boolean hasKey() {
                return (this.bitField0_ & 4) == 4;
            }

            public ByteString getKey() {
                return this.key_;
            }

            private void setKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 4;
                    this.key_ = value;
                }
            }

            private void clearKey() {
                // -5 is ~4.
                this.bitField0_ &= -5;
                this.key_ = getDefaultInstance().getKey();
            }

            public boolean hasIv() {
                return (this.bitField0_ & 8) == 8;
            }

            public ByteString getIv() {
                return this.iv_;
            }

            private void setIv(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 8;
                    this.iv_ = value;
                }
            }

            private void clearIv() {
                // -9 is ~8.
                this.bitField0_ &= -9;
                this.iv_ = getDefaultInstance().getIv();
            }

            public boolean hasEntitlementKeySizeBytes() {
                // Presence bit 16; false means the getter reports the default 32.
                return (this.bitField0_ & 16) == 16;
            }

            public int getEntitlementKeySizeBytes() {
                return this.entitlementKeySizeBytes_;
            }

            /**
             * Any int is accepted; the value is encoded as unsigned uint32, so negative numbers
             * take five bytes.
             */
            private void setEntitlementKeySizeBytes(int value) {
                this.bitField0_ |= 16;
                this.entitlementKeySizeBytes_ = value;
            }

            private void clearEntitlementKeySizeBytes() {
                // -17 is ~16; the value returns to 32, not 0, to match the field default.
                this.bitField0_ &= -17;
                this.entitlementKeySizeBytes_ = 32;
            }

            /**
             * Writes fields 1 to 5 in order and then unknown fields, deciding by presence bits
             * alone, so 32 is written only if it was set explicitly.
             */
            public void writeTo(CodedOutputStream output) throws IOException {
                if ((this.bitField0_ & 1) == 1) {
                    output.writeBytes(1, this.entitlementKeyId_);
                }

                if ((this.bitField0_ & 2) == 2) {
                    output.writeBytes(2, this.keyId_);
                }

                if ((this.bitField0_ & 4) == 4) {
                    output.writeBytes(3, this.key_);
                }

                if ((this.bitField0_ & 8) == 8) {
                    output.writeBytes(4, this.iv_);
                }

                if ((this.bitField0_ & 16) == 16) {
                    output.writeUInt32(5, this.entitlementKeySizeBytes_);
                }

                this.unknownFields.writeTo(output);
            }

            /**
             * Must match writeTo byte for byte. Example: a set 16-byte keyId adds
             * computeBytesSize(2, …) = 1 tag + 1 length + 16 = 18 bytes.
             */
            public int getSerializedSize() {
                int size = this.memoizedSerializedSize;
                // -1 marks the size as not yet computed; the cached value holds because a built
                // message does not change.
                if (size != -1) {
                    return size;
                } else {
                    size = 0;
                    if ((this.bitField0_ & 1) == 1) {
                        size += CodedOutputStream.computeBytesSize(1, this.entitlementKeyId_);
                    }

                    if ((this.bitField0_ & 2) == 2) {
                        size += CodedOutputStream.computeBytesSize(2, this.keyId_);
                    }

                    if ((this.bitField0_ & 4) == 4) {
                        size += CodedOutputStream.computeBytesSize(3, this.key_);
                    }

                    if ((this.bitField0_ & 8) == 8) {
                        size += CodedOutputStream.computeBytesSize(4, this.iv_);
                    }

                    if ((this.bitField0_ & 16) == 16) {
                        size += CodedOutputStream.computeUInt32Size(5, this.entitlementKeySizeBytes_);
                    }

                    size += this.unknownFields.getSerializedSize();
                    this.memoizedSerializedSize = size;
                    return size;
                }
            }

            /**
             * Parse overloads mirror the outer message's: DEFAULT_INSTANCE is the template and
             * absent fields keep their defaults, including 32 for the size field.
             */
            public static WidevinePsshData.EntitledKey parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return parseFrom(DEFAULT_INSTANCE, data);
            }

            public static WidevinePsshData.EntitledKey parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static WidevinePsshData.EntitledKey parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return parseFrom(DEFAULT_INSTANCE, data);
            }

            public static WidevinePsshData.EntitledKey parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static WidevinePsshData.EntitledKey parseFrom(InputStream input) throws IOException {
                return parseFrom(DEFAULT_INSTANCE, input);
            }

            public static WidevinePsshData.EntitledKey parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            /**
             * Reads a varint length prefix first, so several keys can be read one after another
             * from one stream.
             */
            public static WidevinePsshData.EntitledKey parseDelimitedFrom(InputStream input) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }

            public static WidevinePsshData.EntitledKey parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static WidevinePsshData.EntitledKey parseFrom(CodedInputStream input) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }

            public static WidevinePsshData.EntitledKey parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            /**
             * Starts from the default instance with every field unset.
             */
            public static WidevinePsshData.EntitledKey.Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
            }

            /**
             * Copies every field that prototype has set into a fresh builder through the VISIT
             * merge.
             */
            public static WidevinePsshData.EntitledKey.Builder newBuilder(WidevinePsshData.EntitledKey prototype) {
                return ((WidevinePsshData.EntitledKey.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
            }

            /**
             * Same dispatch as the outer message's dynamicMethod, minus any list handling.
             */
            protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
                switch(method) {
                    case NEW_MUTABLE_INSTANCE:
                        return new WidevinePsshData.EntitledKey();
                    case IS_INITIALIZED:
                        // Non-null answer reports the message as initialized.
                        return DEFAULT_INSTANCE;
                    case MAKE_IMMUTABLE:
                        // Nothing to freeze: every field is a scalar or an immutable ByteString,
                        // and all mutators are private.
                        return null;
                    case NEW_BUILDER:
                        return new WidevinePsshData.EntitledKey.Builder();
                    case VISIT:
                        // With the merge visitor a field set in other replaces the value here; the
                        // bits are combined below.
                        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor)arg0;
                        WidevinePsshData.EntitledKey other = (WidevinePsshData.EntitledKey)arg1;
                        this.entitlementKeyId_ = visitor.visitByteString(this.hasEntitlementKeyId(), this.entitlementKeyId_, other.hasEntitlementKeyId(), other.entitlementKeyId_);
                        this.keyId_ = visitor.visitByteString(this.hasKeyId(), this.keyId_, other.hasKeyId(), other.keyId_);
                        this.key_ = visitor.visitByteString(this.hasKey(), this.key_, other.hasKey(), other.key_);
                        this.iv_ = visitor.visitByteString(this.hasIv(), this.iv_, other.hasIv(), other.iv_);
                        this.entitlementKeySizeBytes_ = visitor.visitInt(this.hasEntitlementKeySizeBytes(), this.entitlementKeySizeBytes_, other.hasEntitlementKeySizeBytes(), other.entitlementKeySizeBytes_);
                        if (visitor == MergeFromVisitor.INSTANCE) {
                            this.bitField0_ |= other.bitField0_;
                        }

                        return this;
                    case MERGE_FROM_STREAM:
                        // Same tag loop as the outer message: known tags set value and bit, and
                        // anything else goes to parseUnknownField.
                        CodedInputStream input = (CodedInputStream)arg0;
                        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                        boolean done = false;

                        while(!done) {
                            try {
                                int tag = input.readTag();
                                switch(tag) {
                                    case 0:
                                        done = true;
                                        break;
                                    // Tag 10 is field 1, length-delimited.
                                    case 10:
                                        this.bitField0_ |= 1;
                                        this.entitlementKeyId_ = input.readBytes();
                                        break;
                                    // Tag 18, field 2.
                                    case 18:
                                        this.bitField0_ |= 2;
                                        this.keyId_ = input.readBytes();
                                        break;
                                    // Tag 26, field 3.
                                    case 26:
                                        this.bitField0_ |= 4;
                                        this.key_ = input.readBytes();
                                        break;
                                    // Tag 34, field 4.
                                    case 34:
                                        this.bitField0_ |= 8;
                                        this.iv_ = input.readBytes();
                                        break;
                                    // Tag 40 is field 5 as a varint.
                                    case 40:
                                        this.bitField0_ |= 16;
                                        this.entitlementKeySizeBytes_ = input.readUInt32();
                                        break;
                                    default:
                                        // Unknown numbers and wrong wire types are kept as unknown
                                        // fields and written back out by writeTo; an end-group tag
                                        // stops the loop.
                                        if (!this.parseUnknownField(tag, input)) {
                                            done = true;
                                        }
                                }
                            } catch (InvalidProtocolBufferException e) {
                                // Wrapped because dynamicMethod cannot throw checked exceptions;
                                // the partly parsed key travels with the error.
                                throw new RuntimeException(e.setUnfinishedMessage(this));
                            } catch (IOException e) {
                                // I/O errors are wrapped in the same form as parse errors.
                                throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                            }
                        }
                    // MERGE_FROM_STREAM falls into this case when its loop ends and so also
                    // returns DEFAULT_INSTANCE.
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        // Double-checked lazy creation, as in the outer message, with this class
                        // as the lock.
                        if (PARSER == null) {
                            synchronized(WidevinePsshData.EntitledKey.class) {
                                if (PARSER == null) {
                                    PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                }
                            }
                        }

                        return PARSER;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            public static WidevinePsshData.EntitledKey getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<WidevinePsshData.EntitledKey> parser() {
                return DEFAULT_INSTANCE.getParserForType();
            }

            static {
                // Creates and freezes the shared default before any static method can hand it out.
                DEFAULT_INSTANCE = new WidevinePsshData.EntitledKey();
                DEFAULT_INSTANCE.makeImmutable();
            }

            /**
             * Mutable front for EntitledKey. Each setter calls copyOnWrite before forwarding, so a
             * message already returned by build() is not changed by later builder calls.
             */
            public static final class Builder extends GeneratedMessageLite.Builder<WidevinePsshData.EntitledKey, WidevinePsshData.EntitledKey.Builder> implements WidevinePsshData.EntitledKeyOrBuilder {
                private Builder() {
                    // Starts from the frozen default; the first copyOnWrite gives the builder its
                    // own instance.
                    super(WidevinePsshData.EntitledKey.DEFAULT_INSTANCE);
                }

                public boolean hasEntitlementKeyId() {
                    return ((EntitledKey)this.instance).hasEntitlementKeyId();
                }

                public ByteString getEntitlementKeyId() {
                    return ((EntitledKey)this.instance).getEntitlementKeyId();
                }

                /**
                 * A null value throws NullPointerException from the instance setter after
                 * copyOnWrite has already run, so the copy is made but no field changes.
                 */
                public WidevinePsshData.EntitledKey.Builder setEntitlementKeyId(ByteString value) {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).setEntitlementKeyId(value);
                    return this;
                }

                /**
                 * Clears the bit and restores EMPTY on the builder's own copy.
                 */
                public WidevinePsshData.EntitledKey.Builder clearEntitlementKeyId() {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).clearEntitlementKeyId();
                    return this;
                }

                public boolean hasKeyId() {
                    return ((EntitledKey)this.instance).hasKeyId();
                }

                public ByteString getKeyId() {
                    return ((EntitledKey)this.instance).getKeyId();
                }

                /**
                 * Same copy-then-forward pattern, for field 2.
                 */
                public WidevinePsshData.EntitledKey.Builder setKeyId(ByteString value) {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).setKeyId(value);
                    return this;
                }

                public WidevinePsshData.EntitledKey.Builder clearKeyId() {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).clearKeyId();
                    return this;
                }

                public boolean hasKey() {
                    return ((EntitledKey)this.instance).hasKey();
                }

                public ByteString getKey() {
                    return ((EntitledKey)this.instance).getKey();
                }

                /**
                 * Same copy-then-forward pattern, for field 3.
                 */
                public WidevinePsshData.EntitledKey.Builder setKey(ByteString value) {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).setKey(value);
                    return this;
                }

                public WidevinePsshData.EntitledKey.Builder clearKey() {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).clearKey();
                    return this;
                }

                public boolean hasIv() {
                    return ((EntitledKey)this.instance).hasIv();
                }

                public ByteString getIv() {
                    return ((EntitledKey)this.instance).getIv();
                }

                /**
                 * Same copy-then-forward pattern, for field 4.
                 */
                public WidevinePsshData.EntitledKey.Builder setIv(ByteString value) {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).setIv(value);
                    return this;
                }

                public WidevinePsshData.EntitledKey.Builder clearIv() {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).clearIv();
                    return this;
                }

                public boolean hasEntitlementKeySizeBytes() {
                    return ((EntitledKey)this.instance).hasEntitlementKeySizeBytes();
                }

                /**
                 * Returns 32 while the field is unset, because that is the instance's field
                 * default.
                 */
                public int getEntitlementKeySizeBytes() {
                    return ((EntitledKey)this.instance).getEntitlementKeySizeBytes();
                }

                /**
                 * Marks the field present, so it is written even when the value is 32.
                 */
                public WidevinePsshData.EntitledKey.Builder setEntitlementKeySizeBytes(int value) {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).setEntitlementKeySizeBytes(value);
                    return this;
                }

                /**
                 * Clears the bit and restores 32, so the field is no longer written.
                 */
                public WidevinePsshData.EntitledKey.Builder clearEntitlementKeySizeBytes() {
                    this.copyOnWrite();
                    ((EntitledKey)this.instance).clearEntitlementKeySizeBytes();
                    return this;
                }
            }
        }

        /**
         * Mutable front for WidevinePsshData. Each setter calls copyOnWrite before forwarding to
         * the instance's private mutator, which keeps earlier built messages unchanged, and each
         * returns this so calls can be chained.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<WidevinePsshData, WidevinePsshData.Builder> implements WidevinePsshDataOrBuilder {
            private Builder() {
                // Starts from the frozen default; the first change copies it.
                super(WidevinePsshData.DEFAULT_INSTANCE);
            }

            /**
             * Wraps the instance's current list as unmodifiable so changes must go through the
             * builder. The view is over the list at call time; a later add may swap in a copied
             * list, so fetch the list again after changing it.
             */
            public List<ByteString> getKeyIdsList() {
                return Collections.unmodifiableList(((WidevinePsshData)this.instance).getKeyIdsList());
            }

            public int getKeyIdsCount() {
                return ((WidevinePsshData)this.instance).getKeyIdsCount();
            }

            public ByteString getKeyIds(int index) {
                return ((WidevinePsshData)this.instance).getKeyIds(index);
            }

            /**
             * Index must be below getKeyIdsCount(); null throws NullPointerException after the
             * copy has been made.
             */
            public WidevinePsshData.Builder setKeyIds(int index, ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setKeyIds(index, value);
                return this;
            }

            /**
             * Appends one id; the first append replaces the shared empty list with a mutable copy.
             */
            public WidevinePsshData.Builder addKeyIds(ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addKeyIds(value);
                return this;
            }

            /**
             * Appends all given ids in iteration order after any existing ones.
             */
            public WidevinePsshData.Builder addAllKeyIds(Iterable<? extends ByteString> values) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addAllKeyIds(values);
                return this;
            }

            /**
             * Replaces the list with the shared empty one instead of emptying it in place.
             */
            public WidevinePsshData.Builder clearKeyIds() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearKeyIds();
                return this;
            }

            public boolean hasContentId() {
                return ((WidevinePsshData)this.instance).hasContentId();
            }

            public ByteString getContentId() {
                return ((WidevinePsshData)this.instance).getContentId();
            }

            /**
             * An empty ByteString still marks the field present.
             */
            public WidevinePsshData.Builder setContentId(ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setContentId(value);
                return this;
            }

            public WidevinePsshData.Builder clearContentId() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearContentId();
                return this;
            }

            public boolean hasCryptoPeriodIndex() {
                return ((WidevinePsshData)this.instance).hasCryptoPeriodIndex();
            }

            public int getCryptoPeriodIndex() {
                return ((WidevinePsshData)this.instance).getCryptoPeriodIndex();
            }

            /**
             * No range check; see the unsigned encoding noted on the field.
             */
            public WidevinePsshData.Builder setCryptoPeriodIndex(int value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setCryptoPeriodIndex(value);
                return this;
            }

            public WidevinePsshData.Builder clearCryptoPeriodIndex() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearCryptoPeriodIndex();
                return this;
            }

            public boolean hasProtectionScheme() {
                return ((WidevinePsshData)this.instance).hasProtectionScheme();
            }

            public int getProtectionScheme() {
                return ((WidevinePsshData)this.instance).getProtectionScheme();
            }

            public WidevinePsshData.Builder setProtectionScheme(int value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setProtectionScheme(value);
                return this;
            }

            public WidevinePsshData.Builder clearProtectionScheme() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearProtectionScheme();
                return this;
            }

            public boolean hasCryptoPeriodSeconds() {
                return ((WidevinePsshData)this.instance).hasCryptoPeriodSeconds();
            }

            public int getCryptoPeriodSeconds() {
                return ((WidevinePsshData)this.instance).getCryptoPeriodSeconds();
            }

            public WidevinePsshData.Builder setCryptoPeriodSeconds(int value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setCryptoPeriodSeconds(value);
                return this;
            }

            public WidevinePsshData.Builder clearCryptoPeriodSeconds() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearCryptoPeriodSeconds();
                return this;
            }

            public boolean hasType() {
                return ((WidevinePsshData)this.instance).hasType();
            }

            public WidevinePsshData.Type getType() {
                return ((WidevinePsshData)this.instance).getType();
            }

            /**
             * Stores the constant's number; null throws NullPointerException.
             */
            public WidevinePsshData.Builder setType(WidevinePsshData.Type value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setType(value);
                return this;
            }

            /**
             * Clears the bit, after which getType() reports SINGLE.
             */
            public WidevinePsshData.Builder clearType() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearType();
                return this;
            }

            public boolean hasKeySequence() {
                return ((WidevinePsshData)this.instance).hasKeySequence();
            }

            public int getKeySequence() {
                return ((WidevinePsshData)this.instance).getKeySequence();
            }

            public WidevinePsshData.Builder setKeySequence(int value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setKeySequence(value);
                return this;
            }

            public WidevinePsshData.Builder clearKeySequence() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearKeySequence();
                return this;
            }

            /**
             * Unmodifiable view over the current list, with the same re-fetch caveat as
             * getKeyIdsList.
             */
            public List<ByteString> getGroupIdsList() {
                return Collections.unmodifiableList(((WidevinePsshData)this.instance).getGroupIdsList());
            }

            public int getGroupIdsCount() {
                return ((WidevinePsshData)this.instance).getGroupIdsCount();
            }

            public ByteString getGroupIds(int index) {
                return ((WidevinePsshData)this.instance).getGroupIds(index);
            }

            /**
             * Index must be below getGroupIdsCount().
             */
            public WidevinePsshData.Builder setGroupIds(int index, ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setGroupIds(index, value);
                return this;
            }

            public WidevinePsshData.Builder addGroupIds(ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addGroupIds(value);
                return this;
            }

            public WidevinePsshData.Builder addAllGroupIds(Iterable<? extends ByteString> values) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addAllGroupIds(values);
                return this;
            }

            public WidevinePsshData.Builder clearGroupIds() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearGroupIds();
                return this;
            }

            /**
             * Unmodifiable view over the current list of built keys.
             */
            public List<WidevinePsshData.EntitledKey> getEntitledKeysList() {
                return Collections.unmodifiableList(((WidevinePsshData)this.instance).getEntitledKeysList());
            }

            public int getEntitledKeysCount() {
                return ((WidevinePsshData)this.instance).getEntitledKeysCount();
            }

            public WidevinePsshData.EntitledKey getEntitledKeys(int index) {
                return ((WidevinePsshData)this.instance).getEntitledKeys(index);
            }

            /**
             * Replaces the element at index with a built key; null throws.
             */
            public WidevinePsshData.Builder setEntitledKeys(int index, WidevinePsshData.EntitledKey value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setEntitledKeys(index, value);
                return this;
            }

            /**
             * Builds builderForValue now; later changes to that builder do not reach the stored
             * key.
             */
            public WidevinePsshData.Builder setEntitledKeys(int index, WidevinePsshData.EntitledKey.Builder builderForValue) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setEntitledKeys(index, builderForValue);
                return this;
            }

            public WidevinePsshData.Builder addEntitledKeys(WidevinePsshData.EntitledKey value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addEntitledKeys(value);
                return this;
            }

            /**
             * Inserts at index and shifts later keys up; index may equal the count.
             */
            public WidevinePsshData.Builder addEntitledKeys(int index, WidevinePsshData.EntitledKey value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addEntitledKeys(index, value);
                return this;
            }

            /**
             * Builds and appends; later changes to builderForValue go to a copy.
             */
            public WidevinePsshData.Builder addEntitledKeys(WidevinePsshData.EntitledKey.Builder builderForValue) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addEntitledKeys(builderForValue);
                return this;
            }

            public WidevinePsshData.Builder addEntitledKeys(int index, WidevinePsshData.EntitledKey.Builder builderForValue) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addEntitledKeys(index, builderForValue);
                return this;
            }

            public WidevinePsshData.Builder addAllEntitledKeys(Iterable<? extends WidevinePsshData.EntitledKey> values) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).addAllEntitledKeys(values);
                return this;
            }

            public WidevinePsshData.Builder clearEntitledKeys() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearEntitledKeys();
                return this;
            }

            /**
             * Removes the key at index and shifts later ones down.
             */
            public WidevinePsshData.Builder removeEntitledKeys(int index) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).removeEntitledKeys(index);
                return this;
            }

            @Deprecated
            public boolean hasAlgorithm() {
                return ((WidevinePsshData)this.instance).hasAlgorithm();
            }

            @Deprecated
            public WidevinePsshData.Algorithm getAlgorithm() {
                return ((WidevinePsshData)this.instance).getAlgorithm();
            }

            /**
             * The setters marked deprecated still set real fields that writeTo emits.
             */
            @Deprecated
            public WidevinePsshData.Builder setAlgorithm(WidevinePsshData.Algorithm value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setAlgorithm(value);
                return this;
            }

            @Deprecated
            public WidevinePsshData.Builder clearAlgorithm() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearAlgorithm();
                return this;
            }

            @Deprecated
            public boolean hasProvider() {
                return ((WidevinePsshData)this.instance).hasProvider();
            }

            @Deprecated
            public String getProvider() {
                return ((WidevinePsshData)this.instance).getProvider();
            }

            @Deprecated
            public ByteString getProviderBytes() {
                return ((WidevinePsshData)this.instance).getProviderBytes();
            }

            /**
             * Stores the String; it is encoded to UTF-8 only when written.
             */
            @Deprecated
            public WidevinePsshData.Builder setProvider(String value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setProvider(value);
                return this;
            }

            @Deprecated
            public WidevinePsshData.Builder clearProvider() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearProvider();
                return this;
            }

            /**
             * Decodes the bytes as UTF-8 before storing them as a String.
             */
            @Deprecated
            public WidevinePsshData.Builder setProviderBytes(ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setProviderBytes(value);
                return this;
            }

            @Deprecated
            public boolean hasTrackType() {
                return ((WidevinePsshData)this.instance).hasTrackType();
            }

            @Deprecated
            public String getTrackType() {
                return ((WidevinePsshData)this.instance).getTrackType();
            }

            @Deprecated
            public ByteString getTrackTypeBytes() {
                return ((WidevinePsshData)this.instance).getTrackTypeBytes();
            }

            @Deprecated
            public WidevinePsshData.Builder setTrackType(String value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setTrackType(value);
                return this;
            }

            @Deprecated
            public WidevinePsshData.Builder clearTrackType() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearTrackType();
                return this;
            }

            /**
             * Same UTF-8 decoding, for the track type.
             */
            @Deprecated
            public WidevinePsshData.Builder setTrackTypeBytes(ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setTrackTypeBytes(value);
                return this;
            }

            @Deprecated
            public boolean hasPolicy() {
                return ((WidevinePsshData)this.instance).hasPolicy();
            }

            @Deprecated
            public String getPolicy() {
                return ((WidevinePsshData)this.instance).getPolicy();
            }

            @Deprecated
            public ByteString getPolicyBytes() {
                return ((WidevinePsshData)this.instance).getPolicyBytes();
            }

            @Deprecated
            public WidevinePsshData.Builder setPolicy(String value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setPolicy(value);
                return this;
            }

            @Deprecated
            public WidevinePsshData.Builder clearPolicy() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearPolicy();
                return this;
            }

            /**
             * Same UTF-8 decoding, for the policy.
             */
            @Deprecated
            public WidevinePsshData.Builder setPolicyBytes(ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setPolicyBytes(value);
                return this;
            }

            @Deprecated
            public boolean hasGroupedLicense() {
                return ((WidevinePsshData)this.instance).hasGroupedLicense();
            }

            @Deprecated
            public ByteString getGroupedLicense() {
                return ((WidevinePsshData)this.instance).getGroupedLicense();
            }

            /**
             * Null throws; an empty value still marks the field present.
             */
            @Deprecated
            public WidevinePsshData.Builder setGroupedLicense(ByteString value) {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).setGroupedLicense(value);
                return this;
            }

            @Deprecated
            public WidevinePsshData.Builder clearGroupedLicense() {
                this.copyOnWrite();
                ((WidevinePsshData)this.instance).clearGroupedLicense();
                return this;
            }
        }

        /**
         * Maps wire numbers to constants: 0 is SINGLE, 1 is ENTITLEMENT and 2 is ENTITLED_KEY.
         * SINGLE is also what getType reports for absent or unknown values.
         */
        public static enum Type implements Internal.EnumLite {
            SINGLE(0),
            ENTITLEMENT(1),
            ENTITLED_KEY(2);

            public static final int SINGLE_VALUE = 0;
            public static final int ENTITLEMENT_VALUE = 1;
            public static final int ENTITLED_KEY_VALUE = 2;
            /**
             * Lookup adapter for the protobuf runtime; it delegates to forNumber.
             */
            private static final Internal.EnumLiteMap<WidevinePsshData.Type> internalValueMap = new Internal.EnumLiteMap<WidevinePsshData.Type>() {
                public WidevinePsshData.Type findValueByNumber(int number) {
                    return WidevinePsshData.Type.forNumber(number);
                }
            };
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            /**
             * Marked deprecated, but it is the same as forNumber, null for unknown numbers
             * included.
             */
            @Deprecated
            public static WidevinePsshData.Type valueOf(int value) {
                return forNumber(value);
            }

            /**
             * Returns null for any number not listed, e.g. 3, which is why the parser keeps such
             * values as unknown fields.
             */
            public static WidevinePsshData.Type forNumber(int value) {
                switch(value) {
                    case 0:
                        return SINGLE;
                    case 1:
                        return ENTITLEMENT;
                    case 2:
                        return ENTITLED_KEY;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<WidevinePsshData.Type> internalGetValueMap() {
                return internalValueMap;
            }

            private Type(int value) {
                this.value = value;
            }
        }
    }
}
