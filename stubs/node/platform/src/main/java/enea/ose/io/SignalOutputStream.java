package enea.ose.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the OSE signal writer: big-endian numbers, strings as 8-bit characters ended by a
 * zero byte.
 */
public class SignalOutputStream extends DataOutputStream {

	public SignalOutputStream(OutputStream out) {
		super(out);
	}

	public void writeS8(byte value) throws IOException {
		writeByte(value);
	}

	public void writeS32(int value) throws IOException {
		writeInt(value);
	}

	public void writeU32(long value) throws IOException {
		writeInt((int) value);
	}

	public void writeString(String value) throws IOException {
		write(value.getBytes("ISO-8859-1"));
		writeByte(0);
	}
}
