package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A frame body the server writes, in the layout stream.DataStream reads (big-endian; a string is
 * an int byte length and UTF-8, -1 for null; putUtf is DataOutput's modified UTF-8; a byte block is
 * an int length and the bytes; a value is a type byte 0 null, 1 int, 2 long, 3 string, 4 boolean,
 * 5 byte block, then the value).
 */
public final class Reply {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(buffer);

	public Reply putInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public Reply putLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public Reply putShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public Reply putByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public Reply putBool(boolean v) {
		try {
			out.writeBoolean(v);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public Reply putString(String s) {
		if (s == null) {
			return putInt(-1);
		}
		return putBytes(s.getBytes(StandardCharsets.UTF_8));
	}

	public Reply putUtf(String s) {
		try {
			out.writeUTF(s == null ? "" : s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	/** readOptionalString: a boolean, then the string when it is not null. */
	public Reply putOptionalString(String s) {
		putBool(s != null);
		return s != null ? putString(s) : this;
	}

	public Reply putBytes(byte[] b) {
		putInt(b.length);
		buffer.write(b, 0, b.length);
		return this;
	}

	public Reply putValue(Object v) {
		if (v == null) {
			return putByte(0);
		} else if (v instanceof Integer) {
			return putByte(1).putInt((Integer) v);
		} else if (v instanceof Long) {
			return putByte(2).putLong((Long) v);
		} else if (v instanceof String) {
			return putByte(3).putString((String) v);
		} else if (v instanceof Boolean) {
			return putByte(4).putBool((Boolean) v);
		} else if (v instanceof byte[]) {
			return putByte(5).putBytes((byte[]) v);
		}
		throw new IllegalArgumentException("no wire type for " + v.getClass().getName());
	}

	/** Appends another body as it is. */
	public Reply put(Reply other) {
		byte[] b = other.toByteArray();
		buffer.write(b, 0, b.length);
		return this;
	}

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}
}
