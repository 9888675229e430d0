package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import stream.DataStream;

/**
 * One client frame on its way through a handler: read the body from in (the app's own
 * stream.DataStream), answer once with ok, reply or fail. A handler that does not answer gets an
 * empty 100 sent for it.
 */
public final class Request {

	public final ChatServer server;
	public final Client client;
	public final int opcode;
	public final int seq;
	public final byte[] body;
	public final DataStream in;
	boolean answered;

	Request(ChatServer server, Client client, int opcode, int seq, byte[] body) {
		this.server = server;
		this.client = client;
		this.opcode = opcode;
		this.seq = seq;
		this.body = body;
		this.in = new DataStream(new ByteArrayInputStream(body));
	}

	public State state() {
		return server.state;
	}

	/** The account this connection logged in with (15139), or the one Init identified; may be null. */
	public Account account() {
		return client.account;
	}

	public void ok() throws IOException {
		reply(100, new Reply());
	}

	public void ok(Reply body) throws IOException {
		reply(100, body);
	}

	/** Any code with its body; for a code other than 100 the body starts with what BaseRequest reads. */
	public void reply(int code, Reply body) throws IOException {
		if (answered) {
			throw new IllegalStateException("answered twice: " + opcode);
		}
		answered = true;
		client.send(seq, code, body.toByteArray());
	}

	/** A failure: the code and the message string BaseRequest reads. */
	public void fail(int code, String message) throws IOException {
		reply(code, new Reply().putString(message));
	}
}
