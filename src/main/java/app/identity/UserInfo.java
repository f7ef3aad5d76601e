/*
 * Thrift struct holding four optional user fields: gender, age, id and source. read and write look
 * up a scheme factory by the protocol's scheme class and hand the work to one of two nested
 * schemes. The standard scheme writes tagged fields and skips ids or types it does not expect. The
 * tuple scheme writes a 4-bit presence mask followed by the bare values. For gender, id and
 * source, "set" means non-null. For the primitive age, "set" is bit 0 of setFlags. The static
 * block registers both factories and the field metadata.
 */
package app.identity;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * 用户信息
 */
public class UserInfo implements Serializable,Cloneable, TBase<UserInfo, UserInfo.Fields> {
    /**
     * The ids 1 to 4 in these descriptors must match the Fields enum and the case labels in
     * UserInfoStandardScheme.read.
     */
    private static final TStruct structDesc = new TStruct("UserInfo");
    private static final TField genderField = new TField("gender", TType.I32, (short)1);
    private static final TField ageField = new TField("age", TType.I32, (short)2);
    private static final TField idField = new TField("id", TType.STRING, (short)3);
    private static final TField sourceField = new TField("source", TType.STRING, (short)4);
    /**
     * Filled once in the static block with exactly two entries, StandardScheme and TupleScheme.
     * read and write only find a scheme whose class is one of these keys.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemeFactories = new HashMap();
    /**
     * Built in the static block as an unmodifiable EnumMap, so callers cannot change it.
     */
    public static final Map<Fields, FieldMetaData> metaDataMap;
    public Gender gender;
    /**
     * Being primitive, age cannot signal "unset" by null. Its presence lives in bit 0 of setFlags,
     * so a value of 0 can still be marked as set.
     */
    public int age;
    public String id;
    public String source;
    /**
     * Bit 0 records whether age is set. The other bits are not used by any code in this class.
     */
    private byte setFlags = 0;
    private Fields[] fieldOrder;

    /**
     * Looks up the factory for the protocol's scheme class and lets that scheme fill this object.
     */
    public void read(TProtocol iprot) throws TException {
        schemeFactories.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    /**
     * Passing true does nothing, because presence is just "gender != null". Only false changes
     * state, by clearing the field.
     */
    public void setGenderSet(boolean isSet) {
        if(!isSet) {
            this.gender = null;
        }

    }

    public boolean isGenderSet() {
        return this.gender != null;
    }

    public void write(TProtocol oprot) throws TException {
        schemeFactories.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    /**
     * Flips only the presence bit and leaves the stored age untouched. After setAgeSet(false), age
     * still holds its old number but is no longer written or compared.
     */
    public void setAgeSet(boolean isSet) {
        this.setFlags = EncodingUtils.setBit(this.setFlags, 0, isSet);
    }

    public boolean isAgeSet() {
        return EncodingUtils.testBit(this.setFlags, 0);
    }

    public void setIdSet(boolean isSet) {
        if(!isSet) {
            this.id = null;
        }

    }

    public boolean isIdSet() {
        return this.id != null;
    }

    public void setSourceSet(boolean isSet) {
        if(!isSet) {
            this.source = null;
        }

    }

    public boolean isSourceSet() {
        return this.source != null;
    }

    /**
     * Empty because all four fields are optional. Both schemes still call it, after a read
     * finishes and before a write starts.
     */
    public void validate() throws TException {
    }

    // The members below are what Thrift's TBase asks for beyond read/write.
    public Fields fieldForId(int fieldId) {
        for (Fields f : Fields.values()) {
            if (f.getThriftFieldId() == fieldId) return f;
        }
        return null;
    }

    public boolean isSet(Fields field) {
        // The default branch serves SOURCE. A null field makes the switch itself throw
        // NullPointerException.
        switch (field) {
            case GENDER: return isGenderSet();
            case AGE: return isAgeSet();
            case ID: return isIdSet();
            default: return isSourceSet();
        }
    }

    public Object getFieldValue(Fields field) {
        switch (field) {
            case GENDER: return gender;
            // The age is autoboxed to an Integer and returned even when unset, in which case the
            // caller gets whatever number is stored.
            case AGE: return age;
            case ID: return id;
            default: return source;
        }
    }

    /**
     * A null value clears the field. For AGE, null stores 0 and clears bit 0, while
     * setFieldValue(AGE, 30) stores 30 and sets the bit. A value of the wrong type fails its cast
     * with ClassCastException.
     */
    public void setFieldValue(Fields field, Object value) {
        switch (field) {
            case GENDER: gender = (Gender) value; break;
            case AGE: age = value == null ? 0 : (Integer) value; setAgeSet(value != null); break;
            case ID: id = (String) value; break;
            default: source = (String) value;
        }
    }

    /**
     * Copies only the set fields into a fresh instance. The shared references are Strings and
     * Gender values, so this copy assigns references rather than cloning them.
     */
    public UserInfo deepCopy() {
        UserInfo copy = new UserInfo();
        for (Fields f : Fields.values()) {
            if (isSet(f)) copy.setFieldValue(f, getFieldValue(f));
        }
        return copy;
    }

    /**
     * Passes null for every field. References become null and age becomes 0 with its bit cleared,
     * leaving nothing set.
     */
    public void clear() {
        for (Fields f : Fields.values()) {
            setFieldValue(f, null);
        }
    }

    /** Field by field in id order: unset before set, then by value. */
    @SuppressWarnings("unchecked")
    public int compareTo(UserInfo other) {
        // Walks the fields in declaration order: gender, age, id, source. For example, if this
        // object has age unset and the other has age 20, Boolean.compare(false, true) gives -1 and
        // this object sorts first. When both are set, the values compare through their own
        // compareTo.
        for (Fields f : Fields.values()) {
            int c = Boolean.compare(isSet(f), other.isSet(f));
            if (c == 0 && isSet(f)) c = ((Comparable<Object>) getFieldValue(f)).compareTo(other.getFieldValue(f));
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * All fields start unset: the references are null and setFlags is 0.
     */
    public UserInfo() {
        this.fieldOrder = new Fields[]{Fields.GENDER, Fields.AGE, Fields.ID, Fields.SOURCE};
    }

    /**
     * Lists only set fields, joined by ", ". For example, age 20 and id "a" give "UserInfo(age:20,
     * id:a)", and a fresh object gives "UserInfo()".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("UserInfo(");
        boolean first = true;
        if(this.isGenderSet()) {
            sb.append("gender:");
            if(this.gender == null) {
                sb.append("null");
            } else {
                sb.append(this.gender);
            }

            first = false;
        }

        if(this.isAgeSet()) {
            if(!first) {
                sb.append(", ");
            }

            sb.append("age:");
            sb.append(this.age);
            first = false;
        }

        if(this.isIdSet()) {
            if(!first) {
                sb.append(", ");
            }

            sb.append("id:");
            if(this.id == null) {
                sb.append("null");
            } else {
                sb.append(this.id);
            }

            first = false;
        }

        if(this.isSourceSet()) {
            if(!first) {
                sb.append(", ");
            }

            sb.append("source:");
            if(this.source == null) {
                sb.append("null");
            } else {
                sb.append(this.source);
            }
        }

        sb.append(")");
        return sb.toString();
    }

    static {
        // Registers the two factories that read and write select by protocol scheme class.
        schemeFactories.put(StandardScheme.class, new UserInfo.UserInfoStandardSchemeFactory());
        schemeFactories.put(TupleScheme.class, new UserInfo.UserInfoTupleSchemeFactory());
        Map<Fields, FieldMetaData> tmpMap = new EnumMap(Fields.class);
        // Every field is declared OPTIONAL, which matches the empty validate and the presence
        // checks in both schemes.
        tmpMap.put(Fields.GENDER, new FieldMetaData("gender", TFieldRequirementType.OPTIONAL, new EnumMetaData((byte)16, Gender.class)));
        tmpMap.put(Fields.AGE, new FieldMetaData("age", TFieldRequirementType.OPTIONAL, new FieldValueMetaData(TType.I32)));
        tmpMap.put(Fields.ID, new FieldMetaData("id", TFieldRequirementType.OPTIONAL, new FieldValueMetaData(TType.STRING)));
        tmpMap.put(Fields.SOURCE, new FieldMetaData("source", TFieldRequirementType.OPTIONAL, new FieldValueMetaData(TType.STRING)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Publishes this map in Thrift's global registry so that FieldMetaData lookups for
        // UserInfo can find it.
        FieldMetaData.addStructMetaDataMap(UserInfo.class, metaDataMap);
    }

    /**
     * Writes no field ids or types, so reader and writer must agree on both bit order and value
     * order, gender then age then id then source.
     */
    private static class UserInfoTupleScheme extends TupleScheme<UserInfo> {

        public void write(TProtocol prot, UserInfo struct) throws TException {
            TTupleProtocol oprot = (TTupleProtocol)prot;
            // Bit i marks the field with Thrift id i + 1.
            BitSet optionals = new BitSet();
            if(struct.isGenderSet()) {
                optionals.set(0);
            }

            if(struct.isAgeSet()) {
                optionals.set(1);
            }

            if(struct.isIdSet()) {
                optionals.set(2);
            }

            if(struct.isSourceSet()) {
                optionals.set(3);
            }

            // The four-bit mask precedes the values. For example, with only id and source set,
            // bits 2 and 3 are written, followed by two strings.
            oprot.writeBitSet(optionals, 4);
            if(struct.isGenderSet()) {
                // The gender goes on the wire as the int from getValue, not as a name.
                oprot.writeI32(struct.gender.getValue());
            }

            if(struct.isAgeSet()) {
                oprot.writeI32(struct.age);
            }

            if(struct.isIdSet()) {
                oprot.writeString(struct.id);
            }

            if(struct.isSourceSet()) {
                oprot.writeString(struct.source);
            }

        }

        public void read(TProtocol prot, UserInfo struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol)prot;
            // Must read the bits and values in exactly the order write produced them, since
            // nothing on the wire identifies a field.
            BitSet incoming = iprot.readBitSet(4);
            if(incoming.get(0)) {
                // If Gender.findByValue yields null, gender stays unset, because the following
                // call cannot mark it present.
                struct.gender = Gender.findByValue(iprot.readI32());
                struct.setGenderSet(true);
            }

            if(incoming.get(1)) {
                struct.age = iprot.readI32();
                struct.setAgeSet(true);
            }

            if(incoming.get(2)) {
                struct.id = iprot.readString();
                struct.setIdSet(true);
            }

            if(incoming.get(3)) {
                struct.source = iprot.readString();
                struct.setSourceSet(true);
            }

        }
    }

    private static class UserInfoTupleSchemeFactory implements SchemeFactory {

        public UserInfo.UserInfoTupleScheme getTupleScheme() {
            return new UserInfo.UserInfoTupleScheme();
        }

        @Override
        public IScheme getScheme() {
            return this.getTupleScheme();
        }
    }

    private static class UserInfoStandardScheme extends StandardScheme<UserInfo> {

        /**
         * Reads field headers until a STOP marker. Each field is taken only when both its id and
         * its wire type match. A type mismatch or any id outside 1 to 4 is skipped, so the rest of
         * the stream stays aligned.
         */
        public void read(TProtocol iprot, UserInfo struct) throws TException {
            iprot.readStructBegin();

            while(true) {
                TField schemeField = iprot.readFieldBegin();
                if(schemeField.type == TType.STOP) {
                    iprot.readStructEnd();
                    // validate runs only once the whole struct has been consumed.
                    struct.validate();
                    return;
                }

                switch(schemeField.id) {
                    case 1:
                        if(schemeField.type == TType.I32) {
                            struct.gender = Gender.findByValue(iprot.readI32());
                            struct.setGenderSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2:
                        if(schemeField.type == TType.I32) {
                            struct.age = iprot.readI32();
                            struct.setAgeSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3:
                        if(schemeField.type == TType.STRING) {
                            struct.id = iprot.readString();
                            struct.setIdSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4:
                        if(schemeField.type == TType.STRING) {
                            struct.source = iprot.readString();
                            struct.setSourceSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }

                // Closes each field before the next header is read, including skipped ones.
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot, UserInfo struct) throws TException {
            // validate runs before any bytes are written. Only set fields get a header and value,
            // so unset fields are absent from the stream, and a reader leaves them at their
            // defaults.
            struct.validate();
            oprot.writeStructBegin(UserInfo.structDesc);
            if(struct.gender != null && struct.isGenderSet()) {
                oprot.writeFieldBegin(UserInfo.genderField);
                oprot.writeI32(struct.gender.getValue());
                oprot.writeFieldEnd();
            }

            if(struct.isAgeSet()) {
                oprot.writeFieldBegin(UserInfo.ageField);
                oprot.writeI32(struct.age);
                oprot.writeFieldEnd();
            }

            if(struct.id != null && struct.isIdSet()) {
                oprot.writeFieldBegin(UserInfo.idField);
                oprot.writeString(struct.id);
                oprot.writeFieldEnd();
            }

            if(struct.source != null && struct.isSourceSet()) {
                oprot.writeFieldBegin(UserInfo.sourceField);
                oprot.writeString(struct.source);
                oprot.writeFieldEnd();
            }

            // This STOP marker is what ends the read loop in UserInfoStandardScheme.read.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    private static class UserInfoStandardSchemeFactory implements SchemeFactory {

        public UserInfo.UserInfoStandardScheme getStandardScheme() {
            return new UserInfo.UserInfoStandardScheme();
        }

        @Override
        public IScheme getScheme() {
            return this.getStandardScheme();
        }
    }

    /**
     * Maps each Thrift field id to its name. The ids must match the TField descriptors and the
     * switch cases in the schemes.
     */
    public static enum Fields implements TFieldIdEnum {
        GENDER((short)1, "gender"),
        AGE((short)2, "age"),
        ID((short)3, "id"),
        SOURCE((short)4, "source");

        private static final Map<String, UserInfo.Fields> byName = new HashMap();
        private final short thriftId;
        private final String fieldName;

        static {
            // Indexes every constant by its field name.
            Iterator it = EnumSet.allOf(UserInfo.Fields.class).iterator();

            while(it.hasNext()) {
                UserInfo.Fields tmpValue = (UserInfo.Fields)it.next();
                byName.put(tmpValue.getFieldName(), tmpValue);
            }

        }

        /**
         * The thriftId is the wire id returned by getThriftFieldId and matched by fieldForId.
         */
        private Fields(short thriftId, String field) {
            this.thriftId = thriftId;
            this.fieldName = field;
        }

        public short getThriftFieldId() {
            return this.thriftId;
        }

        public String getFieldName() {
            return this.fieldName;
        }
    }
}
