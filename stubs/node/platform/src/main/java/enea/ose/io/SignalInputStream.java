package enea.ose.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the OSE signal reader; reads what {@link SignalOutputStream} writes.
 */
public class SignalInputStream extends DataInputStream {

	public SignalInputStream(InputStream in) {
		super(in);
	}

	public int readS32() throws IOException {
		return readInt();
	}

	public long readU32() throws IOException {
		return readInt() & 0xFFFFFFFFL;
	}

	/** Reads up to the ending zero byte. */
	public String readString() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = read()) != 0) {
			if (b == -1) {
				throw new EOFException("String not ended");
			}
			buf.write(b);
		}
		return buf.toString("ISO-8859-1");
	}
}
