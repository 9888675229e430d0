package stream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a frame body from the server and writes a frame body to it, big-endian (the layout of
 * java.io.Data*Stream).
 * <ul>
 * <li>String (writeString, writeText, writeId, readString, readText, readMessage, readToken): int
 * byte length, then that many UTF-8 bytes; length -1 is null.</li>
 * <li>readUtf: DataInput's modified UTF-8 (unsigned short length first).</li>
 * <li>readOptionalString: a boolean, then a string when it is true (else null).</li>
 * <li>readNumber: an int. readDate: a long of milliseconds.</li>
 * <li>Byte block (writeBytes, writeFinalBytes, readBytes): int length, then the bytes.</li>
 * <li>Value (writeValue, readValue): a type byte, then 0 null, 1 int, 2 long, 3 string, 4 boolean,
 * 5 byte block.</li>
 * </ul>
 */
public class DataStream {

	private final DataInputStream in;
	private final DataOutputStream out;

	public DataStream(InputStream in) {
		this.in = new DataInputStream(in);
		this.out = null;
	}

	public DataStream(OutputStream out) {
		this.in = null;
		this.out = new DataOutputStream(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeString(String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	public void writeText(String s) throws IOException {
		writeString(s);
	}

	public void writeId(String s) throws IOException {
		writeString(s);
	}

	public void writeBytes(byte[] b, int off, int len) throws IOException {
		out.writeInt(len);
		out.write(b, off, len);
	}

	/**
	 * The last block of an upload; the frame's opcode tells the server that it is the last.
	 */
	public void writeFinalBytes(byte[] b, int off, int len) throws IOException {
		writeBytes(b, off, len);
		out.flush();
	}

	public void writeValue(Object v) throws IOException {
		if (v == null) {
			out.writeByte(0);
		} else if (v instanceof Integer) {
			out.writeByte(1);
			out.writeInt((Integer) v);
		} else if (v instanceof Long) {
			out.writeByte(2);
			out.writeLong((Long) v);
		} else if (v instanceof String) {
			out.writeByte(3);
			writeString((String) v);
		} else if (v instanceof Boolean) {
			out.writeByte(4);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof byte[]) {
			out.writeByte(5);
			byte[] b = (byte[]) v;
			writeBytes(b, 0, b.length);
		} else {
			throw new IOException("no wire type for " + v.getClass().getName());
		}
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public int readNumber() throws IOException {
		return in.readInt();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public long readDate() throws IOException {
		return in.readLong();
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public String readString() throws IOException {
		int len = in.readInt();
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	public String readText() throws IOException {
		return readString();
	}

	public String readMessage() throws IOException {
		return readString();
	}

	public String readToken() throws IOException {
		return readString();
	}

	public String readUtf() throws IOException {
		return in.readUTF();
	}

	public String readOptionalString() throws IOException {
		return in.readBoolean() ? readString() : null;
	}

	public byte[] readBytes() throws IOException {
		int len = in.readInt();
		if (len < 0) {
			throw new IOException("negative block length " + len);
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	public Object readValue() throws IOException {
		int type = in.readByte();
		switch (type) {
		case 0:
			return null;
		case 1:
			return in.readInt();
		case 2:
			return in.readLong();
		case 3:
			return readString();
		case 4:
			return in.readBoolean();
		case 5:
			return readBytes();
		default:
			throw new IOException("unknown value type " + type);
		}
	}
}
