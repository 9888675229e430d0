package stubserver;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One connected app: its socket, the account Init identified and whether it logged in (15139).
 */
public final class Client {

	final Socket socket;
	private final DataOutputStream out;
	/** Set by Init (15138) and the sign-in requests; the login (15139) keeps it. */
	public volatile Account account;
	/** True after a successful login (15139); requests outside the sign-in set need it (else 111). */
	public volatile boolean loggedIn;
	/** The hello's language and client type. */
	public volatile String language, clientType;
	public volatile String installationId;

	Client(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** One server frame: int length (8 + body), int sequence (0 = push), int code, body. */
	public synchronized void send(int seq, int code, byte[] body) throws IOException {
		out.writeInt(8 + body.length);
		out.writeInt(seq);
		out.writeInt(code);
		out.write(body);
		out.flush();
	}

	/** A push: sequence 0, its type in the code field. A client that is gone is skipped. */
	public void push(int type, Reply body) {
		try {
			send(0, type, body.toByteArray());
		} catch (IOException e) {
			close();
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
