/*
 * Streams an InputStream to the connection in fixed-size chunks. Each ReadStep's prepare takes the
 * current chunk through a two-buffer read-ahead, so it knows whether that chunk is the last. Its
 * writeTo sends the stream id and the bytes, then queues the next ReadStep. Status codes go to
 * both the connection's listener and the session's own listener. release gives back the upload
 * slot that the constructor counted in manager.state.
 */
package app.net.session;

import java.io.IOException;
import java.io.InputStream;
import stream.DataStream;

public final class UploadSession {
	private InputStream stream;
	private int streamId;
	private Connection manager;
	private boolean cancelled = false;
	private UploadListener listener;
	/**
	 * Two-buffer read-ahead: currentChunk is the next chunk to send, and nextChunk is read one
	 * chunk ahead so the last chunk can be recognised; a length of -1 means the buffer got no
	 * data.
	 */
	private byte[] currentChunk = null;
	private byte[] nextChunk = null;
	private int chunkLength;
	private int nextChunkLength;
	/**
	 * True until the first advance; prepare fills both buffers only while this holds.
	 */
	private boolean firstRead = true;
	private boolean open = true; 
	private long lastChunkLength = 0;
	private long totalBytes = 0;
	public Object tag = null;
	
	/**
	 * The state set in prepare marks the chunk as first (6), middle (7), last (8), first and last
	 * (9), cancelled (10) or failed (11); writeTo sends only the stream id for 10 and 11.
	 */
	final class ReadStep extends TransferStep {
		private byte[] chunk;
		private int chunkLength;
		private UploadSession owner;
		private boolean atEnd;
		
		public ReadStep(UploadSession owner) {
			this.owner = owner;
			immediate = true;
			timeout = 120;
		}
				
		@Override
		public void onComplete(DataStream sc) {
			// Any error code other than 2 is reported as status 1 and releases the session; with
			// code 2, only the last chunk triggers finish.
			if (errorCode != 2) {
				owner.complete(1);
			} else if (atEnd) {
				owner.finish();
			}			
		}
		
		@Override
		public void writeTo(DataStream sc) throws IOException {
			sc.writeInt(streamId);
			switch (state) {
			case 10:
			case 11:
				return;
			}
			synchronized (manager) {
			synchronized (owner) {
				// Math.max covers an empty stream: both buffers read -1, so the single
				// first-and-last step has length -1 and writes 0 bytes.
				if (atEnd) {
					sc.writeFinalBytes(chunk, 0, Math.max(0, chunkLength));
				} else {
					// readChunk fills every buffer unless the stream ends, so every non-final
					// chunk must be exactly chunkSize; otherwise the session reports status 2,
					// queues a FinishStep and the write fails.
					if (chunkLength != manager.chunkSize) {
						manager.submitQuery(5, "Chunk size mismatch, BigObject terminated", 50, 110);					
						owner.complete(2);							
						scheduleFinish();
						throw new IOException();
					}
					sc.writeBytes(chunk, 0, chunkLength);
				}
				// Each non-final chunk, once written, queues the next ReadStep, so reads follow
				// one another through the queue.
				if (!atEnd) {
					owner.scheduleRead();
				}
			}
			}
		}
		@Override
		public void prepare() throws IOException {
			// Locks the manager before the session, the same order that cancel, complete and
			// finish use.
			synchronized (manager) {
			synchronized (owner) {
				if (owner.isCancelled()) {
					state = 10;
				} else {
					boolean first = owner.firstRead;
					try {
						if (owner.firstRead) {
							fillBuffers();
						}
					} catch(IOException e2) {
						owner.complete(2);
						// firstRead is still true when the first read fails, so state 11 is set
						// only once a chunk has already been taken.
						if (!owner.firstRead) {
							this.state = 11;
						}
						throw e2;
					}
					// True when the read-ahead buffer got no data, meaning the chunk about to be
					// taken is the last one.
					atEnd = owner.isAtEnd();
					if (first && atEnd) {
						this.state = 9;
					} else if (first) {
						this.state = 6;
					} else if (atEnd) {
						this.state = 8;						
					} else {
						this.state = 7;
					}
					try {
						// The length must be read before advance, which shifts the read-ahead
						// length into chunkLength.
						chunkLength = owner.getChunkLength();
						chunk = owner.advance();
					} catch(IOException e2) {
						owner.complete(2);
						if (!owner.firstRead) {
							this.state = 11;
						}
						throw e2;
					}
				}
			}
			}
		}
	}
	
	/**
	 * Sends only the stream id with state 11; it is queued after a chunk size mismatch.
	 */
	final class FinishStep extends TransferStep {
		public FinishStep() {
			this.immediate = true;
			this.timeout = 120;
			state = 11;
		}
		
		@Override
		public void writeTo(DataStream sc) throws IOException {
			sc.writeInt(streamId);
		}
		@Override
		public void onComplete(DataStream sc) {

		}
		
	}
	
	/**
	 * listener is set only after the delegated constructor has registered the session with the
	 * manager.
	 */
	public UploadSession(int id, InputStream in, Connection manager, UploadListener listener) throws IOException {
		this(id, in, manager);
		this.listener = listener;
	}
	
	/**
	 * Reports status 0 to both listeners, then releases the session and unregisters it from the
	 * manager.
	 */
	private void finish() {
		synchronized (manager) {
			synchronized (this) {
				if (manager.listener != null) {
					manager.listener.handleRequest(this, 0);
				}
				if (listener != null) {
					listener.notifyStatus(this, 0);
				}
				release(true);
			}
		}
	}
	
	/**
	 * Returns the current chunk and shifts the read-ahead in. Chunks of 16384 and 1000 bytes
	 * come back in turn, with totalBytes 17384.
	 */
	private byte[] advance() throws IOException {
		int last = chunkLength;
		byte[] out = currentChunk;
		currentChunk = nextChunk;
		chunkLength = nextChunkLength;
		if (currentChunk != null) {
			nextChunk = new byte[manager.chunkSize];
			nextChunkLength = readChunk(nextChunk);
		}
		firstRead = false;
		// lastChunkLength is the length of the chunk being returned, not of the one just shifted
		// in.
		lastChunkLength = last;
		totalBytes += lastChunkLength;
		if (manager.listener != null) {
			manager.listener.handleRequest(this, 4);
		}
		if (listener != null) {
			listener.notifyStatus(this, 4);
		}
		return out;
	}
	
	private int getChunkLength() {
		return chunkLength;
	}

	/**
	 * Does its work only once per session because of open; it frees the slot taken in the
	 * constructor, unregisters if destroy is set, and closes the stream, ignoring close errors.
	 */
	private void release(boolean destroy) {
		if (open) {
			open = false;
			synchronized (manager) {
				--manager.state;
			}
			if (destroy) {
				manager.removeListener(this);
			}
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
			} catch (IOException e) {
			}
		}
	}
	
	private void fillBuffers() throws IOException {
		currentChunk = new byte[manager.chunkSize];
		chunkLength = readChunk(currentChunk);
		nextChunk = new byte[manager.chunkSize];
		nextChunkLength = readChunk(nextChunk);
	}
	
	/**
	 * Loops because InputStream.read may return fewer bytes than asked; with 1000 bytes left and a
	 * 16384 buffer it returns 1000, and the next call returns -1.
	 */
	private int readChunk(byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int r = stream.read(buf, n, buf.length - n);
			if (r == -1) {
				break;
			}
			n += r;
		}
		return n == 0 ? -1 : n;
	}
	
	private boolean isCancelled() {
		return cancelled;
	}
	
	private boolean isAtEnd() {
		return nextChunkLength == -1;
	}

	/**
	 * manager.state counts open uploads: up to 10 are allowed, and an eleventh is refused before
	 * it is registered.
	 */
	public UploadSession(int id, InputStream in, Connection manager) throws IOException {
		synchronized (manager) {
			if (manager.state < 10) {
				manager.state += 1;
			} else {
				throw new IOException("too many uploads");
			}
		}
		manager.addListener(this);
		this.streamId = id;
		this.stream = in;
		this.manager = manager;
	}
	
	private void scheduleRead() {
		ReadStep next = new ReadStep(this);
		manager.enqueue(next);
	}
	
	private void scheduleFinish() {
		FinishStep next = new FinishStep();
		manager.enqueue(next);		
	}
	
	/**
	 * Queues the first ReadStep, whose prepare fills both buffers.
	 */
	public void start() {
		scheduleRead();
	}

	/**
	 * Releases at once; a ReadStep already queued then takes state 10 in prepare and writes only
	 * the stream id.
	 */
	public void cancel() {
		synchronized (manager) {
			synchronized (this) {
				cancelled = true;
				currentChunk = null;
				nextChunk = null;
				release(true);
			}
		}
	}

	/**
	 * Passes statusCode to both listeners, then releases; release does nothing if the session was
	 * already released.
	 */
	public void complete(int statusCode) {
		synchronized (manager) {
			synchronized (this) {
				if (manager.listener != null) {
					manager.listener.handleRequest(this, statusCode);
				}
				if (listener != null) {
					listener.notifyStatus(this, statusCode);
				}
				// status 3 keeps the session registered with the manager
				release(statusCode != 3);
			}
		}
	}

	/**
	 * Sum of the lengths of the chunks handed out by advance so far.
	 */
	public long getTotalBytes() {
		return totalBytes;
	}
	
}
