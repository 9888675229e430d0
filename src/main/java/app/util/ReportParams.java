/*
 * Fluent holder of report dialog settings: each setter returns this, so calls chain, e.g. new
 * ReportParams().setTitle(a).setMessage(b). limit has no setter and is assigned directly.
 */
package app.util;

public class ReportParams {
	
	public int limit;
	public long timestamp;
	
	public String title;
	public String message;
	public int priority;
	public int flags;
	
	public boolean dismissible;
	public boolean cancelable;

	
	public ReportParams setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}
	public ReportParams setFlags(int flags) {
		this.flags = flags;
		return this;
	}
	public ReportParams setTitle(String title) {
		this.title = title;
		return this;
	}
	public ReportParams setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	/**
	 * showReportDialog uses message as the dialog title.
	 */
	public ReportParams setMessage(String message) {
		this.message = message;
		return this;
	}
	public ReportParams setPriority(int priority) {
		this.priority = priority;
		return this;
	}
	public ReportParams setDismissible(boolean dismissible) {
		this.dismissible = dismissible;
		return this;
	}

}
