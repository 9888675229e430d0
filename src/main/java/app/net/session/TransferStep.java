/*
 * A base unit of work for a connection queue. It has links to neighbouring steps, scheduling and
 * status fields, and empty hooks that subclasses override to prepare, write and handle a transfer.
 */
package app.net.session;

import java.io.IOException;
import stream.DataStream;

public class TransferStep {
	public TransferStep previous;
	public TransferStep next;
	public int offset;
	public int priority = 10;
	public int timeout = 10;
	public int errorCount = 0;
	public int state = 0;
	public int errorCode = 0;
	public boolean immediate = false;
	public boolean started = false;
	public boolean enabled = true;
	public int lastState = 0;
	
	public void onOpen() {
		
	}

	public void prepare() throws IOException {
		
	}
	
	public void onComplete(DataStream sc) throws IOException {
		
	}
	
	public void onClose() {
		
	}
	
	public void writeTo(DataStream sc) throws IOException {
		
	}
}
