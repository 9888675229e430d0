package app.net.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.billing.Logger;
import network.NetIOManager;
import stream.DataStream;

/**
 * The one long-lived connection to the chat server: a TLS client with its own thread.
 *
 * <h3>Wire format</h3>
 * TLS over TCP. The server certificate is accepted only when NetIOManager.verifyCertificate
 * passes with the pinned public key and certificate (DER) given to the constructor. Everything is
 * big-endian; strings, byte blocks and values are laid out as stream.DataStream describes (a
 * string is an int byte length and UTF-8, -1 for null).
 * <ul>
 * <li>Client frame: int length (of the rest: 8 + body), int opcode (TransferStep.state), int
 * sequence, body (what the step's writeTo writes). Sequences count from 1 per connection.</li>
 * <li>Server frame: int length (of the rest: 8 + body), int sequence, int code, body. A sequence
 * above 0 answers the client frame of that sequence: code is the step's errorCode (100 ok; any
 * other code of a request carries a string message, see BaseRequest), the body is read by its
 * onComplete. The server answers every client frame once, requests without a callback too.
 * Sequence 0 is a push: code is its type.</li>
 * <li>Hello: right after the TLS handshake the client sends opcode 1, sequence 0, body: string os,
 * int versionMajor, int versionMinor, string clientType, string language. The server's first
 * frame answers it: sequence 0, code 100 (anything else refuses: the client closes and reports
 * 102), body: int flags, string label, string message, boolean introShown. A label that is not
 * null is an update notice (label: its text, message: the link, introShown: the update is
 * required): the client hands these to onSessionInfo(code, flags, label, message, introShown).
 * Then it reports onStatus(103).</li>
 * <li>Pushes (sequence 0): code 1 is an image chunk (below); any other code is handed to the
 * handler listener.findRequest(code) gives (its errorCode is set to the code, then onComplete
 * reads the body and onClose runs); an unknown code is skipped.</li>
 * <li>Image download: request 15022 (MessageSendRequest) carries a request id in its body and
 * the reply to its sequence is a plain reply (100, or another code and a message). The picture
 * comes in pushes of code 1, body: int requestId, int status, int length, bytes. Status 0: a
 * chunk, more follow; 1: the last chunk (may be empty), then the ChunkReader registered with
 * addCallback(reader, requestId) gets onImageReceived; any other status is an error: the reader
 * gets setPriority(status) and is dropped. Chunks of an unknown request id are skipped.</li>
 * <li>Upload stream: after request 15126 answered an int stream id, UploadSession sends frames
 * with opcode 6 (first chunk), 7 (middle), 8 (last), 9 (only chunk), each with body int
 * streamId, int length, bytes; every chunk but the last is exactly chunkSize bytes. Opcode 10
 * (cancelled) and 11 (finished early) carry only int streamId. The server answers every one of
 * these frames with code 2 and an empty body; any other code fails the upload. When the stored
 * upload is done the server sends push 15127.</li>
 * <li>A step that gets no answer (its timeout, in seconds from the moment it is written, runs
 * out; expireRequests; the connection ends) gets errorCode 0, then onComplete on an empty body
 * and onClose.</li>
 * </ul>
 * Status: 103 when the hello is answered, 102 when connecting or the hello fails (the next attempt
 * waits for allowConnect), 101 when an established connection ends (isConnected is still true
 * during that call; afterwards the thread connects again at once, unless close was called).
 */
public class Connection {

	private static final int OP_HELLO = 1;
	private static final int PUSH_IMAGE_CHUNK = 1;
	private static final int NO_ANSWER = 0;
	private static final int CONNECT_TIMEOUT = 15000;

	public int chunkSize = 16384;
	/** Open upload sessions; UploadSession counts itself in and out (at most 10). */
	public int state = 0;
	public ConnectionListener listener;

	private final String host;
	private final int port;
	private final String os;
	private final int versionMajor;
	private final int versionMinor;
	private final String clientType;
	private final String language;
	private final KeyManager[] keyManagers;
	private final byte[] pinnedKey;
	private final byte[] pinnedCert;

	private final Object lock = new Object();
	private TransferStep head;
	private TransferStep tail;
	private int queueSize;
	private final LinkedHashMap<Integer, TransferStep> awaiting = new LinkedHashMap<Integer, TransferStep>();
	private final HashMap<Integer, Long> deadlines = new HashMap<Integer, Long>();
	private final HashMap<Integer, ChunkReader> readers = new HashMap<Integer, ChunkReader>();
	private final List<UploadSession> uploads = new ArrayList<UploadSession>();
	private int sequence = 0;

	private volatile boolean connected = false;
	// The socket is usable; connected stays set until the listener has heard 101.
	private volatile boolean alive = false;
	private boolean ending = false;
	private volatile boolean closed = false;
	private boolean connectAllowed = true;
	private SSLSocket socket;
	private DataOutputStream out;

	private volatile int sentBytes;
	private volatile int receivedBytes;

	public Connection(String host, int port, String os, int versionMajor, int versionMinor, String clientType,
			String language, ConnectionListener listener, KeyManager[] keyManagers, byte[] pinnedKey, byte[] pinnedCert) {
		this.host = host;
		this.port = port;
		this.os = os;
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
		this.clientType = clientType;
		this.language = language;
		this.listener = listener;
		this.keyManagers = keyManagers;
		this.pinnedKey = pinnedKey;
		this.pinnedCert = pinnedCert;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runConnection();
			}
		}, "NetIO " + host + ":" + port);
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isConnected() {
		return connected;
	}

	public int getSentBytes() {
		return sentBytes;
	}

	public int getReceivedBytes() {
		return receivedBytes;
	}

	/**
	 * Lets the connection thread try again after a failed connect.
	 */
	public void allowConnect() {
		synchronized (lock) {
			connectAllowed = true;
			lock.notifyAll();
		}
	}

	/**
	 * Ends the connection for good; reports 101 if it was established. Steps queued before it
	 * still go out on a live socket (a logout right before the close): the writer sends them, then
	 * ends the socket.
	 */
	public void close() {
		boolean was;
		boolean drain;
		synchronized (lock) {
			closed = true;
			was = connected && !ending;
			connected = false;
			drain = alive && head != null;
			alive = drain;
			lock.notifyAll();
		}
		if (!drain) {
			closeSocket();
			failAll();
		}
		if (was && listener != null) {
			listener.onStatus(101);
		}
	}

	public void enqueue(TransferStep step) {
		int size;
		synchronized (lock) {
			insert(step);
			size = queueSize;
			lock.notifyAll();
		}
		if (listener != null) {
			listener.onQueueSize(size);
		}
	}

	/**
	 * Every queued step and every step waiting for its answer gets errorCode 0 now.
	 */
	public void expireRequests() {
		failAll();
	}

	public void addCallback(ChunkReader reader, int id) {
		synchronized (lock) {
			readers.put(id, reader);
		}
	}

	public void removePending(int id) {
		synchronized (lock) {
			readers.remove(id);
		}
	}

	public void addListener(UploadSession session) {
		synchronized (uploads) {
			uploads.add(session);
		}
	}

	public void removeListener(UploadSession session) {
		synchronized (uploads) {
			uploads.remove(session);
		}
	}

	/**
	 * An error report from an upload session: kind, text and two values; it goes to the log.
	 */
	public void submitQuery(int kind, String message, int value1, int value2) {
		Logger.logWarning("netio " + kind + " " + message + " " + value1 + " " + value2);
	}

	/**
	 * Immediate steps go first, then higher priority; equal ones keep their order.
	 */
	private void insert(TransferStep step) {
		TransferStep after = tail;
		while (after != null && ranksBelow(after, step)) {
			after = after.previous;
		}
		step.previous = after;
		step.next = after == null ? head : after.next;
		if (step.next != null) {
			step.next.previous = step;
		} else {
			tail = step;
		}
		if (after != null) {
			after.next = step;
		} else {
			head = step;
		}
		queueSize++;
	}

	private static boolean ranksBelow(TransferStep a, TransferStep b) {
		if (a.immediate != b.immediate) {
			return b.immediate;
		}
		return a.priority < b.priority;
	}

	private TransferStep poll() {
		TransferStep step = head;
		if (step != null) {
			head = step.next;
			if (head != null) {
				head.previous = null;
			} else {
				tail = null;
			}
			step.next = null;
			step.previous = null;
			queueSize--;
		}
		return step;
	}

	private void runConnection() {
		while (true) {
			synchronized (lock) {
				while (!connectAllowed && !closed) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (closed) {
					return;
				}
				connectAllowed = false;
			}
			DataInputStream in;
			int[] info = new int[2];
			String[] texts = new String[2];
			boolean[] intro = new boolean[1];
			try {
				in = open(info, texts, intro);
			} catch (Exception e) {
				Logger.logInfo("netio connect failed " + host + ":" + port + " " + e);
				closeSocket();
				if (!closed && listener != null) {
					listener.onStatus(102);
				}
				continue;
			}
			synchronized (lock) {
				if (closed) {
					closeSocket();
					return;
				}
				connected = true;
				alive = true;
				sequence = 0;
			}
			startReader(in);
			if (listener != null) {
				if (texts[0] != null) {
					listener.onSessionInfo(info[0], info[1], texts[0], texts[1], intro[0]);
				}
				listener.onStatus(103);
			}
			writeLoop();
			boolean report;
			synchronized (lock) {
				// After close() the status was reported there.
				report = !closed;
				ending = true;
			}
			closeSocket();
			if (report && listener != null) {
				// Still connected while the listener hears 101, so a listener that stops the
				// connection (NetIOManager closes only a connected one) ends this thread.
				listener.onStatus(101);
			}
			synchronized (lock) {
				ending = false;
				connected = false;
				connectAllowed = true;
			}
			failAll();
		}
	}

	/**
	 * Connects, does the TLS handshake and the hello; fills in the hello answer.
	 */
	private DataInputStream open(int[] info, String[] texts, boolean[] intro) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, new TrustManager[] { new PinnedTrustManager() }, null);
		SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket();
		synchronized (lock) {
			socket = s;
		}
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		s.setSoTimeout(CONNECT_TIMEOUT);
		s.setKeepAlive(true);
		s.startHandshake();
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataStream hello = new DataStream(body);
		hello.writeString(os);
		hello.writeInt(versionMajor);
		hello.writeInt(versionMinor);
		hello.writeString(clientType);
		hello.writeString(language);
		writeFrame(OP_HELLO, 0, body.toByteArray());

		int length = in.readInt();
		int seq = in.readInt();
		int code = in.readInt();
		byte[] answer = readBody(in, length);
		if (seq != 0 || code != 100) {
			throw new IOException("hello refused: " + code);
		}
		DataStream ds = new DataStream(new ByteArrayInputStream(answer));
		info[0] = code;
		info[1] = ds.readInt();
		texts[0] = ds.readString();
		texts[1] = ds.readString();
		intro[0] = ds.readBoolean();
		s.setSoTimeout(0);
		return in;
	}

	private byte[] readBody(DataInputStream in, int length) throws IOException {
		if (length < 8) {
			throw new IOException("bad frame length " + length);
		}
		byte[] body = new byte[length - 8];
		in.readFully(body);
		receivedBytes += 4 + length;
		return body;
	}

	private void writeFrame(int opcode, int seq, byte[] body) throws IOException {
		out.writeInt(8 + body.length);
		out.writeInt(opcode);
		out.writeInt(seq);
		out.write(body);
		out.flush();
		sentBytes += 12 + body.length;
	}

	/**
	 * Sends queued steps until the connection ends or, once closed, the queue is empty, and
	 * expires steps whose answer is overdue.
	 */
	private void writeLoop() {
		while (true) {
			TransferStep step;
			synchronized (lock) {
				if (!alive) {
					return;
				}
				step = poll();
				if (closed && step == null) {
					return;
				}
				if (step == null) {
					try {
						lock.wait(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (step != null) {
				if (listener != null) {
					listener.onQueueSize(queueSize);
				}
				if (!send(step)) {
					return;
				}
			}
			expireOverdue();
		}
	}

	/**
	 * Returns false when the socket failed.
	 */
	private boolean send(TransferStep step) {
		byte[] body;
		try {
			step.onOpen();
			step.prepare();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			step.writeTo(new DataStream(buffer));
			body = buffer.toByteArray();
		} catch (Exception e) {
			// The step has told its owner already (uploads); it is dropped.
			Logger.logWarning("netio step dropped " + step.getClass().getSimpleName() + " " + e);
			closeStep(step);
			return true;
		}
		int seq;
		synchronized (lock) {
			seq = ++sequence;
			if (seq <= 0) {
				sequence = 1;
				seq = 1;
			}
			step.started = true;
			awaiting.put(seq, step);
			if (step.timeout > 0) {
				deadlines.put(seq, System.currentTimeMillis() + step.timeout * 1000L);
			}
		}
		try {
			writeFrame(step.state, seq, body);
		} catch (IOException e) {
			Logger.logInfo("netio write failed " + e);
			synchronized (lock) {
				alive = false;
			}
			return false;
		}
		return true;
	}

	private void expireOverdue() {
		ArrayList<TransferStep> overdue = null;
		long now = System.currentTimeMillis();
		synchronized (lock) {
			Iterator<Map.Entry<Integer, Long>> it = deadlines.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Long> e = it.next();
				if (e.getValue() < now) {
					it.remove();
					TransferStep step = awaiting.remove(e.getKey());
					if (step != null) {
						if (overdue == null) {
							overdue = new ArrayList<TransferStep>();
						}
						overdue.add(step);
					}
				}
			}
		}
		if (overdue != null) {
			for (TransferStep step : overdue) {
				fail(step);
			}
		}
	}

	private void failAll() {
		ArrayList<TransferStep> steps = new ArrayList<TransferStep>();
		synchronized (lock) {
			steps.addAll(awaiting.values());
			awaiting.clear();
			deadlines.clear();
			TransferStep step;
			while ((step = poll()) != null) {
				steps.add(step);
			}
		}
		for (TransferStep step : steps) {
			fail(step);
		}
	}

	private void fail(TransferStep step) {
		step.errorCode = NO_ANSWER;
		finish(step, new byte[0]);
	}

	private void finish(TransferStep step, byte[] body) {
		try {
			step.onComplete(new DataStream(new ByteArrayInputStream(body)));
		} catch (Exception e) {
			Logger.logWarning("netio read " + step.getClass().getSimpleName() + " " + step.errorCode + " " + e);
		}
		closeStep(step);
	}

	private void closeStep(TransferStep step) {
		try {
			step.onClose();
		} catch (Exception e) {
			Logger.logError("netio close " + step.getClass().getSimpleName(), e);
		}
	}

	private void startReader(final DataInputStream in) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						int length = in.readInt();
						int seq = in.readInt();
						int code = in.readInt();
						byte[] body = readBody(in, length);
						dispatch(seq, code, body);
					}
				} catch (EOFException e) {
					Logger.logInfo("netio closed by server");
				} catch (IOException e) {
					Logger.logInfo("netio read failed " + e);
				}
				synchronized (lock) {
					alive = false;
					lock.notifyAll();
				}
			}
		}, "NetIO reader " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	private void dispatch(int seq, int code, byte[] body) throws IOException {
		if (closed) {
			// Answers to steps sent while closing are not read: they end with errorCode 0.
			return;
		} else if (seq != 0) {
			TransferStep step;
			synchronized (lock) {
				step = awaiting.remove(seq);
				deadlines.remove(seq);
			}
			if (step != null) {
				step.errorCode = code;
				finish(step, body);
			}
		} else if (code == PUSH_IMAGE_CHUNK) {
			DataStream ds = new DataStream(new ByteArrayInputStream(body));
			int requestId = ds.readInt();
			int status = ds.readInt();
			byte[] data = ds.readBytes();
			ChunkReader reader;
			synchronized (lock) {
				reader = status == 0 ? readers.get(requestId) : readers.remove(requestId);
			}
			if (reader == null) {
				return;
			}
			if (status == 0 || status == 1) {
				reader.read(data, 0, data.length);
				if (status == 1) {
					reader.onImageReceived();
				}
			} else {
				reader.setPriority(status);
			}
		} else if (listener != null) {
			TransferStep step = listener.findRequest(code);
			if (step != null) {
				step.errorCode = code;
				finish(step, body);
			}
		}
	}

	private void closeSocket() {
		SSLSocket s;
		synchronized (lock) {
			s = socket;
			socket = null;
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Accepts the server only when its first certificate is the pinned one.
	 */
	private final class PinnedTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("no client certificates");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			NetIOManager.verifyCertificate(chain, pinnedKey, pinnedCert);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
