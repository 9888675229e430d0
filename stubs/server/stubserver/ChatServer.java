package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stream.DataStream;

/**
 * The stand-in chat server: TLS on 127.0.0.1:47011 with the certificate in
 * stubs/server/stubserver.p12 (AppConfig.publicKeyDer[0] / caCertDer[0]), the wire format written
 * at the top of app.net.session.Connection, and HTTP on 127.0.0.1:47012 for the ip detection
 * (/ip) and the sign-in URLs it hands out (/auth/...). One thread per client. Every client frame is
 * answered once: by its handler, or with an empty 100 when the handler did not answer; an unknown
 * opcode with 199 and a message; a request that needs a login before it with 111. Handlers are
 * registered per area by the register methods called in the constructor.
 */
public class ChatServer {

	public static final int TLS_PORT = 47011;
	public static final int HTTP_PORT = 47012;
	public static final String HTTP_BASE = "http://localhost:" + HTTP_PORT;
	public static final int UNKNOWN_REQUEST = 199;
	public static final int SERVER_ERROR = 198;
	public static final int NOT_LOGGED_IN = 111;
	/** -Dstubserver.trace=1: every request on stderr. */
	private static final boolean TRACE = System.getProperty("stubserver.trace") != null;

	/** A request handler; it reads r.in and answers with r.ok / r.reply / r.fail. */
	public interface Handler {
		void handle(Request r) throws IOException;
	}

	/** An upload stream (request 15126 opens it, opcodes 6..11 fill it). */
	public static final class Upload {
		public final int id;
		public final Client client;
		public final Object tag;
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
		public boolean cancelled;
		final Consumer<Upload> onDone;

		Upload(int id, Client client, Object tag, Consumer<Upload> onDone) {
			this.id = id;
			this.client = client;
			this.tag = tag;
			this.onDone = onDone;
		}
	}

	private static final class Entry {
		final Handler handler;
		final boolean needsLogin;

		Entry(Handler handler, boolean needsLogin) {
			this.handler = handler;
			this.needsLogin = needsLogin;
		}
	}

	public final State state = new State();
	private final Map<Integer, Entry> handlers = new HashMap<Integer, Entry>();
	/** Chat commands (15023 text "/name ...") served by another area than the rooms'. */
	private final Map<String, Entry> commands = new HashMap<String, Entry>();
	private final List<Client> clients = new ArrayList<Client>();
	private final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();
	private int nextUpload = 1;
	private ServerSocket listener;
	private HttpServer http;

	public ChatServer() {
		SignInHandlers.register(this);
		HomeHandlers.register(this);
		RoomHandlers.register(this);
		ProfileHandlers.register(this);
		MediaHandlers.register(this);
		// after the rooms' and the media's: it serves their requests that are messages (15023, 15154, 15126)
		MessageHandlers.register(this);
		NewsHandlers.register(this);
		SettingsHandlers.register(this);
		EventHandlers.register(this);
		BillingHandlers.register(this);
	}

	/** A request that needs a login before it (else 111). */
	public void handle(int opcode, Handler handler) {
		handlers.put(opcode, new Entry(handler, true));
	}

	/** The handler registered for an opcode so far, or null (an area may wrap another's). */
	public Handler handler(int opcode) {
		Entry e = handlers.get(opcode);
		return e == null ? null : e.handler;
	}

	/** A request served without a login (the sign-in set). */
	public void handleOpen(int opcode, Handler handler) {
		handlers.put(opcode, new Entry(handler, false));
	}

	/** A chat command (ChatRoomRequest 15023 whose text starts with "/name "); needs a login. */
	public void command(String name, Handler handler) {
		commands.put(name, new Entry(handler, true));
	}

	public synchronized void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystoreFile())) {
			keys.load(in, "stubserver".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "stubserver".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		listener = context.getServerSocketFactory().createServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(loopback, TLS_PORT));
		final ServerSocket socket = listener;
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					Thread t = new Thread(() -> serve(s, socket), "stubserver client");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "stubserver accept");
		accept.setDaemon(true);
		accept.start();

		http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
		http.createContext("/", this::serveHttp);
		http.start();
	}

	public synchronized boolean isRunning() {
		return listener != null;
	}

	public synchronized void stop() {
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException e) {
		}
		listener = null;
		if (http != null) {
			http.stop(0);
			http = null;
		}
		dropClients();
	}

	/** Clears the state and ends every connection (the apps connect again). */
	public void reset() {
		dropClients();
		synchronized (uploads) {
			uploads.clear();
		}
		state.reset();
		RoomHandlers.reset();
		ProfileHandlers.reset();
		EventHandlers.reset();
		BillingHandlers.reset();
		NewsHandlers.reset();
		SettingsHandlers.reset();
		MediaHandlers.reset();
		HomeHandlers.reset();
		MessageHandlers.reset();
	}

	/** Ends every connection, as a lost network would. */
	public void dropClients() {
		for (Client c : clients()) {
			c.close();
		}
	}

	/** Forgets every login while the connections stay: the next request that needs one gets 111. */
	public void forgetLogins() {
		for (Client c : clients()) {
			c.loggedIn = false;
		}
	}

	public List<Client> clients() {
		synchronized (clients) {
			return new ArrayList<Client>(clients);
		}
	}

	/** Pushes to every connection logged in with the account. */
	public void push(Account account, int type, Reply body) {
		for (Client c : clients()) {
			if (c.loggedIn && c.account == account) {
				c.push(type, body);
			}
		}
	}

	/** Sends a picture for an image request id (15022) as pushes of code 1. */
	public void sendImage(Client client, int requestId, byte[] data) {
		int chunk = 16384;
		int off = 0;
		do {
			int len = Math.min(chunk, data.length - off);
			byte[] part = new byte[len];
			System.arraycopy(data, off, part, 0, len);
			off += len;
			client.push(1, new Reply().putInt(requestId).putInt(off >= data.length ? 1 : 0).putBytes(part));
		} while (off < data.length);
	}

	/** Ends an image request id with an error status (not 0 or 1). */
	public void sendImageError(Client client, int requestId, int status) {
		client.push(1, new Reply().putInt(requestId).putInt(status).putBytes(new byte[0]));
	}

	/** Opens an upload stream; onDone runs when its last chunk came, or it was cancelled or ended early. */
	public Upload openUpload(Client client, Object tag, Consumer<Upload> onDone) {
		synchronized (uploads) {
			Upload u = new Upload(nextUpload++, client, tag, onDone);
			uploads.put(u.id, u);
			return u;
		}
	}

	private static File keystoreFile() {
		File f = new File("stubs/server/stubserver.p12");
		if (!f.exists()) {
			f = new File(System.getProperty("stubserver.keystore", "stubserver.p12"));
		}
		return f;
	}

	private void serve(Socket socket, ServerSocket from) {
		Client client;
		try {
			client = new Client(socket);
		} catch (IOException e) {
			return;
		}
		synchronized (clients) {
			clients.add(client);
		}
		if (from.isClosed()) {
			// accepted just before stop: it ends with the listener that took it
			client.close();
		}
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// Hello: opcode 1, sequence 0: string os, int major, int minor, string clientType, string language.
			int length = in.readInt();
			int opcode = in.readInt();
			in.readInt();
			byte[] body = new byte[length - 8];
			in.readFully(body);
			if (opcode != 1) {
				client.send(0, 120, new Reply().putString("hello expected").toByteArray());
				return;
			}
			DataStream hello = new DataStream(new java.io.ByteArrayInputStream(body));
			hello.readString();
			hello.readInt();
			hello.readInt();
			client.clientType = hello.readString();
			client.language = hello.readString();
			// int flags, string label (null: no update notice), string message, boolean introShown
			client.send(0, 100, new Reply().putInt(0).putString(null).putString(null).putBool(false).toByteArray());
			while (true) {
				length = in.readInt();
				opcode = in.readInt();
				int seq = in.readInt();
				body = new byte[length - 8];
				in.readFully(body);
				dispatch(client, opcode, seq, body);
			}
		} catch (EOFException e) {
			// client gone
		} catch (IOException e) {
			// connection ended
		} finally {
			synchronized (clients) {
				clients.remove(client);
			}
			client.close();
		}
	}

	private void dispatch(Client client, int opcode, int seq, byte[] body) throws IOException {
		state.received(opcode);
		if (TRACE) {
			System.err.println("stubserver: client " + client.hashCode() + (client.loggedIn ? " (logged in)" : "") + " sent "
					+ opcode + " #" + seq);
		}
		Request r = new Request(this, client, opcode, seq, body);
		if (opcode >= 6 && opcode <= 11) {
			uploadChunk(r);
			return;
		}
		Entry e = opcode == 15023 ? commandEntry(body) : null;
		if (e == null) {
			e = handlers.get(opcode);
		}
		if (e == null) {
			System.err.println("stubserver: unknown request " + opcode);
			r.fail(UNKNOWN_REQUEST, "unknown request " + opcode);
			return;
		}
		if (e.needsLogin && !client.loggedIn) {
			r.fail(NOT_LOGGED_IN, "not logged in");
			return;
		}
		try {
			e.handler.handle(r);
		} catch (RuntimeException | IOException ex) {
			System.err.println("stubserver: request " + opcode + " failed: " + ex);
			ex.printStackTrace();
			if (!r.answered) {
				r.fail(SERVER_ERROR, "server error");
			}
			return;
		}
		if (!r.answered) {
			r.ok();
		}
	}

	private Entry commandEntry(byte[] body) throws IOException {
		String text = new DataStream(new java.io.ByteArrayInputStream(body)).readString();
		return text == null || !text.startsWith("/") ? null : commands.get(text.trim().split(" ")[0]);
	}

	/** Opcodes 6 first, 7 middle, 8 last, 9 only chunk (int streamId, bytes); 10 cancelled, 11 ended early (int streamId). */
	private void uploadChunk(Request r) throws IOException {
		int id = r.in.readInt();
		Upload u;
		synchronized (uploads) {
			u = uploads.get(id);
		}
		if (u == null) {
			r.fail(UNKNOWN_REQUEST, "unknown upload " + id);
			return;
		}
		if (r.opcode <= 9) {
			byte[] part = r.in.readBytes();
			u.data.write(part, 0, part.length);
		}
		u.cancelled = r.opcode == 10;
		boolean done = r.opcode >= 8;
		if (done) {
			synchronized (uploads) {
				uploads.remove(id);
			}
		}
		r.reply(2, new Reply());
		if (done && u.onDone != null) {
			u.onDone.accept(u);
		}
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		state.httpHit(path + (query != null ? "?" + query : ""));
		exchange.getRequestBody().readAllBytes();
		byte[] answer;
		int status = 200;
		if (path.equals("/ip")) {
			// The ip token the app sends back as the last string of its sign-in requests.
			answer = ("ip-" + exchange.getRemoteAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/video/") && MediaHandlers.video(Integer.parseInt(path.replaceAll("\\D*(\\d+).*", "$1"))) != null) {
			answer = MediaHandlers.video(Integer.parseInt(path.replaceAll("\\D*(\\d+).*", "$1")));
		} else if (path.startsWith("/auth/")) {
			answer = SignInHandlers.httpAuth(this, path.substring("/auth/".length())).getBytes(StandardCharsets.UTF_8);
		} else {
			status = 404;
			answer = "not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Starts the server until the process ends (run from the project root so stubs/server/stubserver.p12 is found). */
	public static void main(String[] args) throws Exception {
		ChatServer server = new ChatServer();
		server.start();
		System.out.println("stand-in chat server: TLS 127.0.0.1:" + TLS_PORT + ", HTTP " + HTTP_BASE);
		Thread.currentThread().join();
	}
}
