/*
 * Checks UserInfo's Thrift code: values and presence flags must survive a round trip through both
 * the binary and the tuple protocol, and read must step over an unknown field and a field of the
 * wrong type, stopping right after the struct.
 */
package app.identity;

import static org.junit.Assert.*;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;

public class UserInfoTest {
	private static UserInfo roundTrip(UserInfo in, TProtocolFactory factory) throws Exception {
		UserInfo out = new UserInfo();
		// One factory serves both directions, so each call tests a single protocol end to end.
		new TDeserializer(factory).deserialize(out, new TSerializer(factory).serialize(in));
		return out;
	}

	// age 0 is set, source stays unset: both must survive the trip
	private static void checkRoundTrip(TProtocolFactory factory) throws Exception {
		UserInfo in = new UserInfo();
		in.gender = Gender.FEMALE;
		in.setAgeSet(true);
		in.id = "0123abcd";
		UserInfo out = roundTrip(in, factory);
		assertEquals(Gender.FEMALE, out.gender);
		assertTrue(out.isAgeSet());
		assertEquals(0, out.age);
		assertEquals("0123abcd", out.id);
		assertFalse(out.isSourceSet());

		// A record with nothing set must come back with every flag clear, so defaults are never
		// written as values.
		out = roundTrip(new UserInfo(), factory);
		assertFalse(out.isGenderSet() || out.isAgeSet() || out.isIdSet() || out.isSourceSet());
	}

	@Test
	public void standardSchemeRoundTripKeepsFieldsAndSetFlags() throws Exception {
		checkRoundTrip(new TBinaryProtocol.Factory());
	}

	@Test
	public void tupleSchemeRoundTripKeepsFieldsAndSetFlags() throws Exception {
		checkRoundTrip(new TTupleProtocol.Factory());
	}

	@Test
	public void readSkipsUnknownFields() throws Exception {
		TMemoryBuffer buf = new TMemoryBuffer(64);
		TBinaryProtocol p = new TBinaryProtocol(buf);
		p.writeStructBegin(new TStruct("UserInfo"));
		// Field 9 is unknown to UserInfo, so read has to skip its string body to find the next
		// header.
		p.writeFieldBegin(new TField("extra", TType.STRING, (short) 9));
		p.writeString("ignored");
		p.writeFieldBegin(new TField("age", TType.I32, (short) 2));
		p.writeI32(31);
		p.writeFieldBegin(new TField("id", TType.I32, (short) 3)); // known id, wrong type
		p.writeI32(7);
		p.writeFieldBegin(new TField("source", TType.STRING, (short) 4));
		p.writeString("mac");
		p.writeFieldStop();
		p.writeStructEnd();
		p.writeI32(99); // what follows the struct
		UserInfo out = new UserInfo();
		out.read(p);
		assertEquals(31, out.age);
		assertEquals("mac", out.source);
		// The I32 sent under id's field number is skipped, so id holds no value and the read does
		// not fail.
		assertFalse(out.isIdSet());
		assertFalse(out.isGenderSet());
		// Finding 99 next shows that read consumed the stop marker and the struct end and nothing
		// more.
		assertEquals(99, p.readI32());
	}
}
