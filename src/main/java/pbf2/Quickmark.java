/*
 * Defines three protobuf-lite message types with builders: a Blob holds one Timeline message, a
 * byte string and a string, and a Timeline holds a repeated list of TimelineEntry messages plus
 * unsigned integer, string and boolean fields. Each message keeps its fields in private members,
 * writes them in writeTo, sizes them in getSerializedSize, and parses through static parseFrom
 * overloads that hand the class's immutable DEFAULT_INSTANCE to GeneratedMessageLite. The library
 * calls back into each class's dynamicMethod to create instances, read tags, merge and freeze.
 * Builders change a message only by calling copyOnWrite and then the message's private setters.
 */
package pbf2;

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
 * Holder type with a private constructor and no state of its own; it only nests the message types
 * and the empty extension hook at the end.
 */
public final class Quickmark {

    /**
     * Read-only view implemented by both TimelineEntry and its Builder, so code can read
     * surface_data and display_duration from either one without knowing which it holds.
     */
    public interface TimelineEntryOrBuilder extends
            MessageLiteOrBuilder {

        /** <code>bytes surface_data = 1;</code> */
        ByteString getSurfaceData();

        /** <code>uint32 display_duration = 2;</code> */
        int getDisplayDuration();
    }

    /**
     * Message with a byte string at field 1 and a uint32 at field 2; its setters are private and
     * only the nested Builder and dynamicMethod change its fields.
     */
    public static final class TimelineEntry
            extends
            GeneratedMessageLite<TimelineEntry, TimelineEntry.Builder>
            implements
            TimelineEntryOrBuilder {
        private TimelineEntry() {
            // Starts surface_data at ByteString.EMPTY rather than null, so writeTo,
            // getSerializedSize and VISIT can test it without a null check; display_duration
            // starts at Java's default 0.
            surfaceData_ = ByteString.EMPTY;
        }

        /**
         * A field number shifted left three bits and ORed with the wire type gives the tag read in
         * MERGE_FROM_STREAM: 1 << 3 | 2 (length-delimited) is tag 10.
         */
        public static final int SURFACE_DATA_FIELD_NUMBER = 1;
        private ByteString surfaceData_;
        /** <code>bytes surface_data = 1;</code> */
        public ByteString getSurfaceData() {
            return surfaceData_;
        }
        /** <code>bytes surface_data = 1;</code> */
        private void setSurfaceData(ByteString value) {
            // Rejecting null keeps surfaceData_ non-null, which writeTo relies on when it calls
            // isEmpty; clearSurfaceData is the way to reset the field.
            if (value == null) {
                throw new NullPointerException();
            }

            surfaceData_ = value;
        }
        /** <code>bytes surface_data = 1;</code> */
        private void clearSurfaceData() {
            // The default instance holds ByteString.EMPTY from the constructor, so after clearing,
            // writeTo and getSerializedSize skip field 1.
            surfaceData_ = getDefaultInstance().getSurfaceData();
        }

        public static final int DISPLAY_DURATION_FIELD_NUMBER = 2;
        /**
         * A uint32 held in a signed int: values above 2147483647 read back as negative numbers,
         * while the wire encoding treats the same 32 bits as unsigned.
         */
        private int displayDuration_;
        /** <code>uint32 display_duration = 2;</code> */
        public int getDisplayDuration() {
            return displayDuration_;
        }
        /** <code>uint32 display_duration = 2;</code> */
        private void setDisplayDuration(int value) {

            // No range check: any int is stored, and a negative one stands for a value in the
            // upper half of the uint32 range.
            displayDuration_ = value;
        }
        /** <code>uint32 display_duration = 2;</code> */
        private void clearDisplayDuration() {

            // Zero is the field's default, so once cleared, field 2 is left out of the output.
            displayDuration_ = 0;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            // Fields equal to their defaults are skipped, so an entry with empty bytes and
            // duration 0 serializes to zero bytes; parsing those zero bytes leaves the constructor
            // defaults, giving an equal message back.
            if (!surfaceData_.isEmpty()) {
                output.writeBytes(1, surfaceData_);
            }
            if (displayDuration_ != 0) {
                // Writes tag 16 and then the value as an unsigned varint; 300 becomes the two
                // bytes 0xAC 0x02 (low seven bits 0x2C with the continuation bit set, then 0x02).
                output.writeUInt32(2, displayDuration_);
            }
        }

        public int getSerializedSize() {
            // memoizedSerializedSize is -1 until the first call finishes; any other value is
            // returned at once without recounting.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (!surfaceData_.isEmpty()) {
                // computeBytesSize counts tag, length prefix and payload: a 5-byte surface_data at
                // field 1 costs 1 + 1 + 5 = 7 bytes.
                size +=
                        CodedOutputStream.computeBytesSize(1, surfaceData_);
            }
            if (displayDuration_ != 0) {
                // Duration 300 adds 1 tag byte plus 2 varint bytes, 3 in all; a negative int, read
                // as a large uint32, takes 5 varint bytes.
                size +=
                        CodedOutputStream.computeUInt32Size(2, displayDuration_);
            }
            // Stores the total so the next call returns at the early check above; the sum mirrors
            // the conditions in writeTo field by field, and the two must stay in step.
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Every parseFrom overload passes DEFAULT_INSTANCE to GeneratedMessageLite as the
         * template; the fields are then filled by the MERGE_FROM_STREAM case of dynamicMethod, and
         * the overloads differ only in the input type and whether an extension registry is given.
         */
        public static TimelineEntry parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data);
        }
        public static TimelineEntry parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static TimelineEntry parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data);
        }
        public static TimelineEntry parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static TimelineEntry parseFrom(InputStream input)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input);
        }
        public static TimelineEntry parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then only that many bytes, so several entries written
         * one after another can be read back one at a time from the same stream; at end of stream
         * it returns null instead of throwing.
         */
        public static TimelineEntry parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static TimelineEntry parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static TimelineEntry parseFrom(CodedInputStream input)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input);
        }
        public static TimelineEntry parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * toBuilder reaches dynamicMethod's NEW_BUILDER case for a fresh Builder seeded with the
         * default instance; the double cast only narrows the library's return type.
         */
        public static Builder newBuilder() {
            return
                    (Builder)
                            (
                                    (Builder)
                                            DEFAULT_INSTANCE.toBuilder());
        }
        /**
         * Starts from an empty builder and merges the prototype in; because fields at their
         * default count as absent in the merge, the builder ends up field for field equal to the
         * prototype.
         */
        public static Builder newBuilder(TimelineEntry prototype) {
            return
                    (Builder)
                            (
                                    (Builder)
                                            DEFAULT_INSTANCE.toBuilder())
                                    .mergeFrom(prototype);
        }

        /**
         * Mutable companion: the inherited instance field holds the working copy, and each getter
         * and setter here forwards to that copy's accessors.
         */
        public static final class Builder
                extends
                GeneratedMessageLite.Builder<
                        TimelineEntry, Builder>
                implements
                TimelineEntryOrBuilder {
            // Construct using
            // pbf2.Quickmark.TimelineEntry.newBuilder()
            private Builder() {
                // Starts out pointing at the shared immutable default; the first mutating call
                // swaps in a private copy through copyOnWrite.
                super(DEFAULT_INSTANCE);
            }

            /** <code>bytes surface_data = 1;</code> */
            public ByteString getSurfaceData() {
                return instance.getSurfaceData();
            }
            /** <code>bytes surface_data = 1;</code> */
            public Builder setSurfaceData(ByteString value) {
                // copyOnWrite must run before the setter, otherwise the write would land on the
                // shared DEFAULT_INSTANCE or on a message this builder already handed out from
                // build.
                copyOnWrite();
                // The private setter throws NullPointerException on null after copyOnWrite has
                // run, so a failed call leaves the builder with an unchanged copy.
                instance.setSurfaceData(value);
                return this;
            }
            /** <code>bytes surface_data = 1;</code> */
            public Builder clearSurfaceData() {
                copyOnWrite();
                instance.clearSurfaceData();
                return this;
            }

            /** <code>uint32 display_duration = 2;</code> */
            public int getDisplayDuration() {
                return instance.getDisplayDuration();
            }
            /** <code>uint32 display_duration = 2;</code> */
            public Builder setDisplayDuration(int value) {
                // Any int is accepted, including negatives, which stand for the upper half of the
                // uint32 range.
                copyOnWrite();
                instance.setDisplayDuration(value);
                return this;
            }
            /** <code>uint32 display_duration = 2;</code> */
            public Builder clearDisplayDuration() {
                copyOnWrite();
                instance.clearDisplayDuration();
                return this;
            }
        }
        /**
         * Single dispatch point through which GeneratedMessageLite asks the class for new
         * instances, builders, the initialization answer, freezing, merging, stream parsing, the
         * default instance and the parser; an unhandled MethodToInvoke value ends in
         * UnsupportedOperationException.
         */
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new TimelineEntry();
                }
                case IS_INITIALIZED: {
                    // Any non-null reply means initialized; there are no required fields, so the
                    // reply is the default instance unconditionally.
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Nothing to freeze: the fields are an immutable ByteString and an int, unlike
                    // Timeline, which must freeze its list here.
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    TimelineEntry other = (TimelineEntry) arg1;
                    // Each visitor call gets a has-value flag and value for this message and for
                    // other; a merge takes other's value only when other has one, so merging
                    // duration 0 into 5 keeps 5, while merging 7 into 5 gives 7.
                    surfaceData_ = visitor.visitByteString(
                            surfaceData_ != ByteString.EMPTY,
                            surfaceData_,
                            other.surfaceData_ != ByteString.EMPTY,
                            other.surfaceData_);
                    displayDuration_ = visitor.visitInt(
                            displayDuration_ != 0,
                            displayDuration_,
                            other.displayDuration_ != 0,
                            other.displayDuration_);
                    if (visitor == MergeFromVisitor
                            .INSTANCE) {}
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input =
                            (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry =
                            (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            // readTag returns 0 at the end of input, which ends the loop through
                            // case 0.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    // Unknown tags, including field 1 or 2 sent with an unexpected
                                    // wire type (field 1 as varint is tag 8), are skipped and
                                    // dropped; skipField returns false on an end-group tag, which
                                    // also stops reading.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                                // Tag 10 is 1 << 3 | 2; a later occurrence overwrites an earlier
                                // one, so the last surface_data on the wire wins.
                                case 10: {
                                    surfaceData_ = input.readBytes();
                                    break;
                                }
                                // Tag 16 is 2 << 3 | 0, a varint; as with field 1, the last value
                                // read wins.
                                case 16: {
                                    displayDuration_ =
                                            input.readUInt32();
                                    break;
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // dynamicMethod declares no checked exceptions, so parse errors travel
                        // inside a RuntimeException; setUnfinishedMessage attaches the partly
                        // filled message to the cause.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures become InvalidProtocolBufferException with the same
                        // text, so both kinds of failure reach the caller as the same exception
                        // type inside the wrapper.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {}
                }
                // MERGE_FROM_STREAM has no return of its own and falls through to this case after
                // its loop, so a finished parse returns DEFAULT_INSTANCE rather than this.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking: the volatile field lets the unlocked check see a
                    // fully built parser, and the lock on the class stops two threads from both
                    // creating one.
                    if (PARSER == null) {
                        synchronized (TimelineEntry.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            // Reached by any MethodToInvoke constant not handled in the switch.
            throw new UnsupportedOperationException();
        }

        /**
         * Shared empty TimelineEntry used as the parse template, as the builders' starting point
         * and as the target of clear methods; it is frozen in the static block.
         */
        private static final TimelineEntry DEFAULT_INSTANCE;

        static {
            // Built in a local and then frozen through makeImmutable, which runs the
            // MAKE_IMMUTABLE case before any caller can obtain it.
            TimelineEntry defaultInstance =
                    new TimelineEntry();
            DEFAULT_INSTANCE = defaultInstance;
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static TimelineEntry getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Left null until the first GET_PARSER request creates it.
         */
        private static volatile Parser<TimelineEntry> PARSER;
        public static Parser<TimelineEntry> parser() {
            // getParserForType ends in the GET_PARSER case above, so every caller shares the one
            // lazily created parser.
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    /**
     * Read-only view shared by Timeline and its Builder over the repeated entries, three uint32
     * fields, two strings and a boolean.
     */
    public interface TimelineOrBuilder extends
            MessageLiteOrBuilder {

        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        List<TimelineEntry> getEntryListList();
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        TimelineEntry getEntryList(int index);
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        int getEntryListCount();

        /** <code>uint32 expiration_date = 3;</code> */
        int getExpirationDate();

        /** <code>uint32 issued_at = 4;</code> */
        int getIssuedAt();

        /** <code>string server_version = 5;</code> */
        String getServerVersion();
        /** <code>string server_version = 5;</code> */
        ByteString getServerVersionBytes();

        /** <code>string timeline_hash = 6;</code> */
        String getTimelineHash();
        /** <code>string timeline_hash = 6;</code> */
        ByteString getTimelineHashBytes();

        /** <code>uint32 timeline_fetch_interval = 7;</code> */
        int getTimelineFetchInterval();

        /** <code>bool reuse_previous_timeline = 8;</code> */
        boolean getReusePreviousTimeline();
    }

    /**
     * Message with a repeated TimelineEntry at field 1 and scalar or string fields at 3 to 8;
     * field 2 is not used by any accessor, tag or size computation in the class.
     */
    public static final class Timeline
            extends
            GeneratedMessageLite<Timeline, Timeline.Builder>
            implements
            TimelineOrBuilder {
        /**
         * The list starts as the library's shared empty list, which is not modifiable, so
         * ensureEntryListIsMutable copies it before the first change; strings start empty so
         * isEmpty checks need no null test.
         */
        private Timeline() {

            entryList_ = emptyProtobufList();
            serverVersion_ = "";
            timelineHash_ = "";
        }

        private int bitField0_;

        public static final int ENTRY_LIST_FIELD_NUMBER = 1;
        /**
         * Kept as a ProtobufList so MAKE_IMMUTABLE can freeze it and ensureEntryListIsMutable can
         * test isModifiable.
         */
        private Internal.ProtobufList<TimelineEntry> entryList_;
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        public List<TimelineEntry> getEntryListList() {
            // Returns the internal list itself, not a copy; the Builder wraps it in an
            // unmodifiable view before handing it out.
            return entryList_;
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        public List<? extends TimelineEntryOrBuilder>
        getEntryListOrBuilderList() {
            return entryList_;
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        public int getEntryListCount() {
            return entryList_.size();
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        public TimelineEntry getEntryList(int index) {
            // A standard List lookup: an index outside 0 to count − 1 throws
            // IndexOutOfBoundsException.
            return entryList_.get(index);
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        public TimelineEntryOrBuilder getEntryListOrBuilder(int index) {
            return entryList_.get(index);
        }
        private void ensureEntryListIsMutable() {
            // Replaces an unmodifiable list, either the shared empty one or one frozen by
            // MAKE_IMMUTABLE, with a modifiable copy; a list that is already modifiable is changed
            // in place, so calling this before every change copies at most once.
            if (!entryList_.isModifiable()) {
                entryList_ =
                        GeneratedMessageLite.mutableCopy(entryList_);
            }
        }

        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void setEntryList(int index, TimelineEntry value) {
            // Null is rejected before the list is touched, which keeps nulls out of the list that
            // writeTo walks.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureEntryListIsMutable();
            entryList_.set(index, value);
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void setEntryList(
                int index, TimelineEntry.Builder builderForValue) {
            ensureEntryListIsMutable();
            // The builder is built before the set; a null builder fails with NullPointerException
            // at build.
            entryList_.set(index, builderForValue.build());
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void addEntryList(TimelineEntry value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureEntryListIsMutable();
            // Appends at the end; duplicates are allowed, and each entry is later written as its
            // own field-1 record.
            entryList_.add(value);
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void addEntryList(int index, TimelineEntry value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureEntryListIsMutable();
            // Inserts before the element now at index, shifting later ones right; an index equal
            // to the count appends.
            entryList_.add(index, value);
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void addEntryList(TimelineEntry.Builder builderForValue) {
            ensureEntryListIsMutable();
            entryList_.add(builderForValue.build());
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void addEntryList(
                int index, TimelineEntry.Builder builderForValue) {
            ensureEntryListIsMutable();
            entryList_.add(index, builderForValue.build());
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void addAllEntryList(
                Iterable<? extends TimelineEntry> values) {
            ensureEntryListIsMutable();
            // AbstractMessageLite.addAll appends the elements of values in iteration order onto
            // the now modifiable list.
            AbstractMessageLite.addAll(
                    values, entryList_);
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void clearEntryList() {
            // Assigns the shared empty list instead of calling clear, so no copy of the old list
            // is made first.
            entryList_ = emptyProtobufList();
        }
        /** <code>repeated TimelineEntry entry_list = 1;</code> */
        private void removeEntryList(int index) {
            ensureEntryListIsMutable();
            // Later elements shift left by one; an index outside the list throws
            // IndexOutOfBoundsException.
            entryList_.remove(index);
        }

        public static final int EXPIRATION_DATE_FIELD_NUMBER = 3;
        /**
         * uint32 held in an int; values above 2147483647 appear negative here.
         */
        private int expirationDate_;
        /** <code>uint32 expiration_date = 3;</code> */
        public int getExpirationDate() {
            return expirationDate_;
        }
        /** <code>uint32 expiration_date = 3;</code> */
        private void setExpirationDate(int value) {

            expirationDate_ = value;
        }
        /** <code>uint32 expiration_date = 3;</code> */
        private void clearExpirationDate() {

            expirationDate_ = 0;
        }

        public static final int ISSUED_AT_FIELD_NUMBER = 4;
        private int issuedAt_;
        /** <code>uint32 issued_at = 4;</code> */
        public int getIssuedAt() {
            return issuedAt_;
        }
        /** <code>uint32 issued_at = 4;</code> */
        private void setIssuedAt(int value) {

            issuedAt_ = value;
        }
        /** <code>uint32 issued_at = 4;</code> */
        private void clearIssuedAt() {

            issuedAt_ = 0;
        }

        public static final int SERVER_VERSION_FIELD_NUMBER = 5;
        private String serverVersion_;
        /** <code>string server_version = 5;</code> */
        public String getServerVersion() {
            return serverVersion_;
        }
        /** <code>string server_version = 5;</code> */
        public ByteString
        getServerVersionBytes() {
            // Encodes the string to UTF-8 on every call, so each call builds a new ByteString.
            return
                    ByteString.copyFromUtf8(serverVersion_);
        }
        /** <code>string server_version = 5;</code> */
        private void setServerVersion(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            serverVersion_ = value;
        }
        /** <code>string server_version = 5;</code> */
        private void clearServerVersion() {

            // The default instance holds the empty string, so after clearing, field 5 is not
            // written.
            serverVersion_ = getDefaultInstance().getServerVersion();
        }
        /** <code>string server_version = 5;</code> */
        private void setServerVersionBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // checkByteStringIsUtf8 throws IllegalArgumentException for malformed UTF-8, so the
            // field is never set from bytes that do not decode cleanly.
            checkByteStringIsUtf8(value);
            serverVersion_ = value.toStringUtf8();
        }

        public static final int TIMELINE_HASH_FIELD_NUMBER = 6;
        private String timelineHash_;
        /** <code>string timeline_hash = 6;</code> */
        public String getTimelineHash() {
            return timelineHash_;
        }
        /** <code>string timeline_hash = 6;</code> */
        public ByteString
        getTimelineHashBytes() {
            return
                    ByteString.copyFromUtf8(timelineHash_);
        }
        /** <code>string timeline_hash = 6;</code> */
        private void setTimelineHash(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            timelineHash_ = value;
        }
        /** <code>string timeline_hash = 6;</code> */
        private void clearTimelineHash() {

            timelineHash_ = getDefaultInstance().getTimelineHash();
        }
        /** <code>string timeline_hash = 6;</code> */
        private void setTimelineHashBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            // Decodes the already checked bytes; the field stores the String, and
            // getTimelineHashBytes re-encodes it on demand.
            timelineHash_ = value.toStringUtf8();
        }

        public static final int TIMELINE_FETCH_INTERVAL_FIELD_NUMBER = 7;
        private int timelineFetchInterval_;
        /** <code>uint32 timeline_fetch_interval = 7;</code> */
        public int getTimelineFetchInterval() {
            return timelineFetchInterval_;
        }
        /** <code>uint32 timeline_fetch_interval = 7;</code> */
        private void setTimelineFetchInterval(int value) {

            timelineFetchInterval_ = value;
        }
        /** <code>uint32 timeline_fetch_interval = 7;</code> */
        private void clearTimelineFetchInterval() {

            timelineFetchInterval_ = 0;
        }

        public static final int REUSE_PREVIOUS_TIMELINE_FIELD_NUMBER = 8;
        /**
         * Proto3 bool: only true is ever written, so false and an absent field cannot be told
         * apart on the wire.
         */
        private boolean reusePreviousTimeline_;
        /** <code>bool reuse_previous_timeline = 8;</code> */
        public boolean getReusePreviousTimeline() {
            return reusePreviousTimeline_;
        }
        /** <code>bool reuse_previous_timeline = 8;</code> */
        private void setReusePreviousTimeline(boolean value) {

            reusePreviousTimeline_ = value;
        }
        /** <code>bool reuse_previous_timeline = 8;</code> */
        private void clearReusePreviousTimeline() {

            reusePreviousTimeline_ = false;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            // Each element is written as its own tag-10 record with a length prefix, in list
            // order; an empty list writes nothing.
            for (int i = 0; i < entryList_.size(); i++) {
                output.writeMessage(1, entryList_.get(i));
            }
            if (expirationDate_ != 0) {
                output.writeUInt32(3, expirationDate_);
            }
            if (issuedAt_ != 0) {
                output.writeUInt32(4, issuedAt_);
            }
            if (!serverVersion_.isEmpty()) {
                // writeString writes tag 42, the UTF-8 byte length and the bytes.
                output.writeString(5, getServerVersion());
            }
            if (!timelineHash_.isEmpty()) {
                output.writeString(6, getTimelineHash());
            }
            if (timelineFetchInterval_ != 0) {
                output.writeUInt32(7, timelineFetchInterval_);
            }
            // Only true is written, as tag 64 followed by the single byte 1.
            if (reusePreviousTimeline_ != false) {
                output.writeBool(8, reusePreviousTimeline_);
            }
        }

        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            for (int i = 0; i < entryList_.size(); i++) {
                // computeMessageSize adds the tag, the varint length and the entry's own
                // getSerializedSize: an entry with only duration 300 costs 1 + 1 + 3 = 5 bytes.
                size +=
                        CodedOutputStream
                                .computeMessageSize(1, entryList_.get(i));
            }
            if (expirationDate_ != 0) {
                size +=
                        CodedOutputStream.computeUInt32Size(3, expirationDate_);
            }
            if (issuedAt_ != 0) {
                size +=
                        CodedOutputStream.computeUInt32Size(4, issuedAt_);
            }
            if (!serverVersion_.isEmpty()) {
                // computeStringSize counts UTF-8 bytes, not chars: three characters, one of them
                // two bytes long, cost 1 tag + 1 length + 4 = 6 bytes.
                size += CodedOutputStream.computeStringSize(5, getServerVersion());
            }
            if (!timelineHash_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(6, getTimelineHash());
            }
            if (timelineFetchInterval_ != 0) {
                size +=
                        CodedOutputStream.computeUInt32Size(7, timelineFetchInterval_);
            }
            if (reusePreviousTimeline_ != false) {
                // A true flag always costs 2 bytes, the tag 64 and the value byte.
                size +=
                        CodedOutputStream.computeBoolSize(8, reusePreviousTimeline_);
            }
            // The total must match what writeTo emits, so each condition here mirrors the one
            // there.
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Same entry points as TimelineEntry; while parsing, each field-1 record is read in full
         * through TimelineEntry.parser() in the MERGE_FROM_STREAM case.
         */
        public static Timeline parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data);
        }
        public static Timeline parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Timeline parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data);
        }
        public static Timeline parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Timeline parseFrom(InputStream input)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input);
        }
        public static Timeline parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Timeline parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static Timeline parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Timeline parseFrom(CodedInputStream input)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input);
        }
        public static Timeline parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return
                    (Builder)
                            (
                                    (Builder)
                                            DEFAULT_INSTANCE.toBuilder());
        }
        /**
         * The merge appends the prototype's entries to the builder's empty list, so the new
         * builder holds them in the same order.
         */
        public static Builder newBuilder(Timeline prototype) {
            return
                    (Builder)
                            (
                                    (Builder)
                                            DEFAULT_INSTANCE.toBuilder())
                                    .mergeFrom(prototype);
        }

        /**
         * Mutable companion for Timeline; each list operation forwards to the working copy after
         * copyOnWrite.
         */
        public static final class Builder
                extends
                GeneratedMessageLite.Builder<Timeline, Builder>
                implements
                TimelineOrBuilder {
            // Construct using pbf2.Quickmark.Timeline.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public List<TimelineEntry>
            getEntryListList() {
                // Wraps the working copy's list in an unmodifiable view so callers cannot change
                // it without going through copyOnWrite.
                return
                        Collections.unmodifiableList(
                                instance.getEntryListList());
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public int getEntryListCount() {
                return instance.getEntryListCount();
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public TimelineEntry getEntryList(int index) {
                return instance.getEntryList(index);
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder setEntryList(
                    int index, TimelineEntry value) {
                // copyOnWrite makes the message this builder's own copy; ensureEntryListIsMutable
                // inside the setter then copies the list too if it is frozen.
                copyOnWrite();
                instance.setEntryList(index, value);
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder setEntryList(
                    int index, TimelineEntry.Builder builderForValue) {
                copyOnWrite();
                instance.setEntryList(
                        index, builderForValue);
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder addEntryList(TimelineEntry value) {
                copyOnWrite();
                instance.addEntryList(value);
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder addEntryList(
                    int index, TimelineEntry value) {
                copyOnWrite();
                instance.addEntryList(index, value);
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder addEntryList(
                    TimelineEntry.Builder builderForValue) {
                copyOnWrite();
                instance.addEntryList(builderForValue);
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder addEntryList(
                    int index, TimelineEntry.Builder builderForValue) {
                copyOnWrite();
                instance.addEntryList(
                        index, builderForValue);
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder addAllEntryList(
                    Iterable<? extends TimelineEntry> values) {
                // A single copyOnWrite covers the whole batch, and the elements are appended in
                // iteration order.
                copyOnWrite();
                instance.addAllEntryList(values);
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder clearEntryList() {
                copyOnWrite();
                instance.clearEntryList();
                return this;
            }
            /** <code>repeated TimelineEntry entry_list = 1;</code> */
            public Builder removeEntryList(int index) {
                copyOnWrite();
                instance.removeEntryList(index);
                return this;
            }

            /** <code>uint32 expiration_date = 3;</code> */
            public int getExpirationDate() {
                return instance.getExpirationDate();
            }
            /** <code>uint32 expiration_date = 3;</code> */
            public Builder setExpirationDate(int value) {
                // Any int is stored; values meant above 2147483647 must be passed as their
                // negative int equivalent.
                copyOnWrite();
                instance.setExpirationDate(value);
                return this;
            }
            /** <code>uint32 expiration_date = 3;</code> */
            public Builder clearExpirationDate() {
                copyOnWrite();
                instance.clearExpirationDate();
                return this;
            }

            /** <code>uint32 issued_at = 4;</code> */
            public int getIssuedAt() {
                return instance.getIssuedAt();
            }
            /** <code>uint32 issued_at = 4;</code> */
            public Builder setIssuedAt(int value) {
                copyOnWrite();
                instance.setIssuedAt(value);
                return this;
            }
            /** <code>uint32 issued_at = 4;</code> */
            public Builder clearIssuedAt() {
                copyOnWrite();
                instance.clearIssuedAt();
                return this;
            }

            /** <code>string server_version = 5;</code> */
            public String
            getServerVersion() {
                return instance.getServerVersion();
            }
            /** <code>string server_version = 5;</code> */
            public ByteString
            getServerVersionBytes() {
                return instance.getServerVersionBytes();
            }
            /** <code>string server_version = 5;</code> */
            public Builder setServerVersion(
                    String value) {
                copyOnWrite();
                instance.setServerVersion(value);
                return this;
            }
            /** <code>string server_version = 5;</code> */
            public Builder clearServerVersion() {
                copyOnWrite();
                instance.clearServerVersion();
                return this;
            }
            /** <code>string server_version = 5;</code> */
            public Builder setServerVersionBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setServerVersionBytes(value);
                return this;
            }

            /** <code>string timeline_hash = 6;</code> */
            public String
            getTimelineHash() {
                return instance.getTimelineHash();
            }
            /** <code>string timeline_hash = 6;</code> */
            public ByteString
            getTimelineHashBytes() {
                return instance.getTimelineHashBytes();
            }
            /** <code>string timeline_hash = 6;</code> */
            public Builder setTimelineHash(
                    String value) {
                copyOnWrite();
                instance.setTimelineHash(value);
                return this;
            }
            /** <code>string timeline_hash = 6;</code> */
            public Builder clearTimelineHash() {
                copyOnWrite();
                instance.clearTimelineHash();
                return this;
            }
            /** <code>string timeline_hash = 6;</code> */
            public Builder setTimelineHashBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setTimelineHashBytes(value);
                return this;
            }

            /** <code>uint32 timeline_fetch_interval = 7;</code> */
            public int getTimelineFetchInterval() {
                return instance.getTimelineFetchInterval();
            }
            /** <code>uint32 timeline_fetch_interval = 7;</code> */
            public Builder setTimelineFetchInterval(int value) {
                copyOnWrite();
                instance.setTimelineFetchInterval(value);
                return this;
            }
            /** <code>uint32 timeline_fetch_interval = 7;</code> */
            public Builder clearTimelineFetchInterval() {
                copyOnWrite();
                instance.clearTimelineFetchInterval();
                return this;
            }

            /** <code>bool reuse_previous_timeline = 8;</code> */
            public boolean getReusePreviousTimeline() {
                return instance.getReusePreviousTimeline();
            }
            /** <code>bool reuse_previous_timeline = 8;</code> */
            public Builder setReusePreviousTimeline(boolean value) {
                copyOnWrite();
                instance.setReusePreviousTimeline(value);
                return this;
            }
            /** <code>bool reuse_previous_timeline = 8;</code> */
            public Builder clearReusePreviousTimeline() {
                copyOnWrite();
                instance.clearReusePreviousTimeline();
                return this;
            }
        }
        /**
         * Same dispatch as TimelineEntry's, except that freezing must also freeze the list and
         * merging combines lists and presence bits.
         */
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Timeline();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezes the list so any later change to it fails with
                    // UnsupportedOperationException; the other fields are immutable values needing
                    // no work. The static block runs this on DEFAULT_INSTANCE.
                    entryList_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    Timeline other = (Timeline) arg1;
                    // With the merge visitor, other's entries are appended after this message's
                    // own, so merging lists of 2 and 3 entries yields 5 in that order.
                    entryList_ = visitor.visitList(
                            entryList_, other.entryList_);
                    expirationDate_ = visitor.visitInt(
                            expirationDate_ != 0,
                            expirationDate_,
                            other.expirationDate_ != 0,
                            other.expirationDate_);
                    issuedAt_ = visitor.visitInt(
                            issuedAt_ != 0,
                            issuedAt_,
                            other.issuedAt_ != 0,
                            other.issuedAt_);
                    // An empty string counts as absent, so merging an empty server_version never
                    // erases a set one.
                    serverVersion_ = visitor.visitString(
                            !serverVersion_.isEmpty(),
                            serverVersion_,
                            !other.serverVersion_.isEmpty(),
                            other.serverVersion_);
                    timelineHash_ = visitor.visitString(
                            !timelineHash_.isEmpty(),
                            timelineHash_,
                            !other.timelineHash_.isEmpty(),
                            other.timelineHash_);
                    timelineFetchInterval_ = visitor.visitInt(
                            timelineFetchInterval_ != 0,
                            timelineFetchInterval_,
                            other.timelineFetchInterval_ != 0,
                            other.timelineFetchInterval_);
                    // false counts as absent, so a merge can turn the flag on but never back off.
                    reusePreviousTimeline_ = visitor.visitBoolean(
                            reusePreviousTimeline_ != false,
                            reusePreviousTimeline_,
                            other.reusePreviousTimeline_ != false,
                            other.reusePreviousTimeline_);
                    if (visitor == MergeFromVisitor
                            .INSTANCE) {
                        // Presence bits from other are ORed in, so the result keeps every bit set
                        // in either message.
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input =
                            (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry =
                            (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                                case 10: {
                                    // Parsing starts from the shared empty list, which is frozen,
                                    // so the first record triggers a copy and later tag-10 records
                                    // append to that copy.
                                    if (!entryList_.isModifiable()) {
                                        entryList_ =
                                                GeneratedMessageLite.mutableCopy(
                                                        entryList_);
                                    }
                                    // readMessage reads the length prefix and limits the nested
                                    // parse to that many bytes, so a bad entry cannot consume
                                    // fields that follow it.
                                    entryList_.add(
                                            input.readMessage(
                                                    TimelineEntry.parser(),
                                                    extensionRegistry));
                                    break;
                                }
                                // Tags 24, 32 and 56 are fields 3, 4 and 7 as varints (3 << 3 =
                                // 24, 4 << 3 = 32, 7 << 3 = 56).
                                case 24: {
                                    expirationDate_ = input.readUInt32();
                                    break;
                                }
                                case 32: {
                                    issuedAt_ = input.readUInt32();
                                    break;
                                }
                                case 42: {
                                    // Tag 42 is 5 << 3 | 2; readStringRequireUtf8 rejects
                                    // malformed UTF-8 with InvalidProtocolBufferException, which
                                    // the catch below wraps.
                                    String s = input.readStringRequireUtf8();

                                    serverVersion_ = s;
                                    break;
                                }
                                case 50: {
                                    // Tag 50 is 6 << 3 | 2, with the same UTF-8 rule as
                                    // server_version.
                                    String s = input.readStringRequireUtf8();

                                    timelineHash_ = s;
                                    break;
                                }
                                case 56: {
                                    timelineFetchInterval_ =
                                            input.readUInt32();
                                    break;
                                }
                                case 64: {
                                    // Tag 64 is 8 << 3 | 0; readBool treats any nonzero varint as
                                    // true.
                                    reusePreviousTimeline_ =
                                            input.readBool();
                                    break;
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {}
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    if (PARSER == null) {
                        synchronized (Timeline.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * Shared empty Timeline, returned by Blob.getTlData when tl_data is unset and used by
         * mergeTlData to tell a real value from none.
         */
        private static final Timeline DEFAULT_INSTANCE;

        static {
            Timeline defaultInstance = new Timeline();
            DEFAULT_INSTANCE = defaultInstance;
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static Timeline getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<Timeline> PARSER;
        public static Parser<Timeline> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface BlobOrBuilder extends
            MessageLiteOrBuilder {

        /** <code>Timeline tl_data = 1;</code> */
        boolean hasTlData();
        /** <code>Timeline tl_data = 1;</code> */
        Timeline getTlData();

        /** <code>bytes tl_signature = 2;</code> */
        ByteString getTlSignature();

        /** <code>string version = 3;</code> */
        String getVersion();
        /** <code>string version = 3;</code> */
        ByteString getVersionBytes();
    }

    /**
     * Outer message with a Timeline at field 1, a byte string at field 2 and a string at field 3;
     * of the three, only the nested message field has an explicit presence test.
     */
    public static final class Blob
            extends
            GeneratedMessageLite<Blob, Blob.Builder>
            implements
            BlobOrBuilder {
        /**
         * tlData_ is left null, which is how hasTlData tells unset from set; the other fields
         * start at their empty defaults.
         */
        private Blob() {
            tlSignature_ = ByteString.EMPTY;
            version_ = "";
        }

        public static final int TL_DATA_FIELD_NUMBER = 1;
        private Timeline tlData_;
        /** <code>Timeline tl_data = 1;</code> */
        public boolean hasTlData() {
            // Presence is tracked by null, so a Timeline set to an empty message still reports
            // true and is still written.
            return tlData_ != null;
        }
        /** <code>Timeline tl_data = 1;</code> */
        public Timeline getTlData() {
            // Never returns null: unset reads as Timeline's default instance, so hasTlData is the
            // only way to detect absence.
            return
                    tlData_ == null ? Timeline.getDefaultInstance() : tlData_;
        }
        /** <code>Timeline tl_data = 1;</code> */
        private void setTlData(Timeline value) {
            if (value == null) {
                throw new NullPointerException();
            }
            tlData_ = value;

        }
        /** <code>Timeline tl_data = 1;</code> */
        private void setTlData(
                Timeline.Builder builderForValue) {
            // There is no null check on the builder; a null one fails with NullPointerException at
            // build.
            tlData_ = builderForValue.build();

        }
        /** <code>Timeline tl_data = 1;</code> */
        private void mergeTlData(Timeline value) {
            // Merges only into a present, non-default value: an existing Timeline with 2 entries
            // merged with one holding 1 entry gives 3; an unset or default field is simply
            // replaced by value.
            if (tlData_ != null &&
                    tlData_ != Timeline.getDefaultInstance()) {
                // buildPartial returns the merged copy without an initialization check.
                tlData_ =
                        Timeline.newBuilder(tlData_).mergeFrom(value).buildPartial();
            } else {
                tlData_ = value;
            }

        }
        /** <code>Timeline tl_data = 1;</code> */
        private void clearTlData() {
            // Setting null rather than the default instance is what makes hasTlData false and
            // keeps field 1 out of the output.
            tlData_ = null;

        }

        public static final int TL_SIGNATURE_FIELD_NUMBER = 2;
        /**
         * Bytes at field 2; empty means unset and is not written.
         */
        private ByteString tlSignature_;
        /** <code>bytes tl_signature = 2;</code> */
        public ByteString getTlSignature() {
            return tlSignature_;
        }
        /** <code>bytes tl_signature = 2;</code> */
        private void setTlSignature(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Stores the given ByteString as is; ByteString is immutable, so the value cannot
            // change afterward.
            tlSignature_ = value;
        }
        /** <code>bytes tl_signature = 2;</code> */
        private void clearTlSignature() {

            tlSignature_ = getDefaultInstance().getTlSignature();
        }

        public static final int VERSION_FIELD_NUMBER = 3;
        private String version_;
        /** <code>string version = 3;</code> */
        public String getVersion() {
            return version_;
        }
        /** <code>string version = 3;</code> */
        public ByteString
        getVersionBytes() {
            return
                    ByteString.copyFromUtf8(version_);
        }
        /** <code>string version = 3;</code> */
        private void setVersion(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            version_ = value;
        }
        /** <code>string version = 3;</code> */
        private void clearVersion() {

            version_ = getDefaultInstance().getVersion();
        }
        /** <code>string version = 3;</code> */
        private void setVersionBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);
            version_ = value.toStringUtf8();
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (tlData_ != null) {
                // writeMessage writes tag 10, the Timeline's size as a varint and its bytes; a set
                // but empty Timeline comes out as the two bytes 0x0A 0x00.
                output.writeMessage(1, getTlData());
            }
            if (!tlSignature_.isEmpty()) {
                output.writeBytes(2, tlSignature_);
            }
            if (!version_.isEmpty()) {
                output.writeString(3, getVersion());
            }
        }

        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (tlData_ != null) {
                // getTlData cannot return null here; an empty Timeline adds 2 bytes, one tag and
                // one zero length.
                size += CodedOutputStream
                        .computeMessageSize(1, getTlData());
            }
            if (!tlSignature_.isEmpty()) {
                size +=
                        CodedOutputStream.computeBytesSize(2, tlSignature_);
            }
            if (!version_.isEmpty()) {
                size +=
                        CodedOutputStream.computeStringSize(3, getVersion());
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * One parse reads the Blob, its nested Timeline and every TimelineEntry in a single pass
         * over the input.
         */
        public static Blob parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data);
        }
        public static Blob parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Blob parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data);
        }
        public static Blob parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Blob parseFrom(InputStream input)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input);
        }
        public static Blob parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Blob parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static Blob parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Blob parseFrom(CodedInputStream input)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input);
        }
        public static Blob parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return
                    GeneratedMessageLite.parseFrom(
                            DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return
                    (Builder)
                            (
                                    (Builder)
                                            DEFAULT_INSTANCE.toBuilder());
        }
        public static Builder newBuilder(Blob prototype) {
            // Merging the prototype into an empty builder copies each non-default field, and the
            // nested Timeline is taken as is because the builder has none yet.
            return
                    (Builder)
                            (
                                    (Builder)
                                            DEFAULT_INSTANCE.toBuilder())
                                    .mergeFrom(prototype);
        }

        public static final class Builder
                extends
                GeneratedMessageLite.Builder<
                        Blob, Builder>
                implements
                BlobOrBuilder {
            // Construct using pbf2.Quickmark.Blob.newBuilder()
            private Builder() {
                // Starts from the shared default and swaps in a private copy on the first change.
                super(DEFAULT_INSTANCE);
            }

            /** <code>Timeline tl_data = 1;</code> */
            public boolean hasTlData() {
                return instance.hasTlData();
            }
            /** <code>Timeline tl_data = 1;</code> */
            public Timeline getTlData() {
                return instance.getTlData();
            }
            /** <code>Timeline tl_data = 1;</code> */
            public Builder setTlData(Timeline value) {
                copyOnWrite();
                instance.setTlData(value);
                return this;
            }
            /** <code>Timeline tl_data = 1;</code> */
            public Builder setTlData(
                    Timeline.Builder builderForValue) {
                copyOnWrite();
                instance.setTlData(builderForValue);
                return this;
            }
            /** <code>Timeline tl_data = 1;</code> */
            public Builder mergeTlData(Timeline value) {
                // Delegates to the message's mergeTlData, so entries from value are appended to
                // the working copy's Timeline when one is already set.
                copyOnWrite();
                instance.mergeTlData(value);
                return this;
            }
            /** <code>Timeline tl_data = 1;</code> */
            public Builder clearTlData() {
                copyOnWrite();
                instance.clearTlData();
                return this;
            }

            /** <code>bytes tl_signature = 2;</code> */
            public ByteString getTlSignature() {
                return instance.getTlSignature();
            }
            /** <code>bytes tl_signature = 2;</code> */
            public Builder setTlSignature(ByteString value) {
                copyOnWrite();
                instance.setTlSignature(value);
                return this;
            }
            /** <code>bytes tl_signature = 2;</code> */
            public Builder clearTlSignature() {
                copyOnWrite();
                instance.clearTlSignature();
                return this;
            }

            /** <code>string version = 3;</code> */
            public String
            getVersion() {
                return instance.getVersion();
            }
            /** <code>string version = 3;</code> */
            public ByteString
            getVersionBytes() {
                return instance.getVersionBytes();
            }
            /** <code>string version = 3;</code> */
            public Builder setVersion(
                    String value) {
                copyOnWrite();
                instance.setVersion(value);
                return this;
            }
            /** <code>string version = 3;</code> */
            public Builder clearVersion() {
                copyOnWrite();
                instance.clearVersion();
                return this;
            }
            /** <code>string version = 3;</code> */
            public Builder setVersionBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setVersionBytes(value);
                return this;
            }
        }
        /**
         * Same dispatch as the other messages; merging and stream parsing combine the nested
         * Timeline instead of replacing it.
         */
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Blob();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // No work: the fields are a Timeline, a ByteString and a String, and the
                    // nested Timeline is not frozen here.
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    Blob other = (Blob) arg1;
                    // With the merge visitor, other's Timeline is merged into this one when both
                    // are set, taken whole when only other has one, and left alone otherwise.
                    tlData_ = visitor.visitMessage(tlData_, other.tlData_);
                    tlSignature_ = visitor.visitByteString(
                            tlSignature_ != ByteString.EMPTY,
                            tlSignature_,
                            other.tlSignature_ != ByteString.EMPTY,
                            other.tlSignature_);
                    version_ = visitor.visitString(
                            !version_.isEmpty(),
                            version_,
                            !other.version_.isEmpty(),
                            other.version_);
                    if (visitor == MergeFromVisitor
                            .INSTANCE) {}
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input =
                            (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry =
                            (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                                case 10: {
                                    Timeline.Builder subBuilder =
                                            null;
                                    // If field 1 was already read, the earlier value is kept in a
                                    // builder so a repeated record merges into it instead of
                                    // replacing it, as mergeTlData does.
                                    if (tlData_ != null) {
                                        subBuilder = tlData_.toBuilder();
                                    }
                                    tlData_ =
                                            input.readMessage(
                                                    Timeline.parser(),
                                                    extensionRegistry);
                                    if (subBuilder != null) {
                                        // After two tag-10 records holding 2 and 3 entries, the
                                        // merged Timeline holds 5 entries.
                                        subBuilder.mergeFrom(tlData_);
                                        tlData_ = subBuilder.buildPartial();
                                    }

                                    break;
                                }
                                case 18: {
                                    // Tag 18 is 2 << 3 | 2; a later signature record replaces an
                                    // earlier one.
                                    tlSignature_ = input.readBytes();
                                    break;
                                }
                                case 26: {
                                    // Tag 26 is 3 << 3 | 2; malformed UTF-8 stops the parse with
                                    // InvalidProtocolBufferException.
                                    String s = input.readStringRequireUtf8();

                                    version_ = s;
                                    break;
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {}
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Same double-checked, volatile-backed lazy creation as in the other two
                    // messages, locking on Blob.class.
                    if (PARSER == null) {
                        synchronized (Blob.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * Shared empty Blob with tl_data null, frozen in the static block and used as parse
         * template and builder starting point.
         */
        private static final Blob DEFAULT_INSTANCE;

        static {
            Blob defaultInstance = new Blob();
            DEFAULT_INSTANCE = defaultInstance;
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static Blob getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<Blob> PARSER;
        public static Parser<Blob> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    /**
     * The body is empty, so the registry is left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {}
    /**
     * Private so the holder type cannot be instantiated.
     */
    private Quickmark() {}
}
