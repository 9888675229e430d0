/*
 * Reads a support ticket from a DataStream, in order: creation and update times, a status code,
 * the subject and the body, all exposed through getters.
 */
package at.meldalin.quatscha.entities;

import stream.DataStream;

import java.io.IOException;

public class Ticket {

	public enum TicketStatus {

		New, InProgress, Closed, SmsSent;
	}

	private long created;
	private long updated;
	private TicketStatus status;
	private String subject;
	private String body;

	public Ticket(DataStream stream) throws IOException {

		created = stream.readLong();
		updated = stream.readLong();
		
		int statusCode = stream.readInt();
		
		// Codes 0, 1 and 3 map directly; any other code, including 2, becomes Closed.
		switch(statusCode){
		
		case 0:
			status = TicketStatus.New;
			break;
		case 1:
			status = TicketStatus.InProgress;
			break;
		case 3:
			status = TicketStatus.SmsSent;
			break;
		default:
			status = TicketStatus.Closed;
			break;
		}
		
		subject = stream.readString();

		body = stream.readString();
		// Trimmed once here, so getBody returns the text without leading or trailing whitespace.
		body = body.trim();

	}

	public String getBody() {
		return body;
	}

	public long getUpdated() {
		return updated;
	}

	public TicketStatus getStatus() {
		return status;
	}

	public String getSubject() {

		return subject;
	}

	public long getCreated() {

		return created;
	}
}
