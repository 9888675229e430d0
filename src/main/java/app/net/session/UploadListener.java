/*
 * Callback that receives each status code an UploadSession reports.
 */
package app.net.session;

public interface UploadListener {
	public void notifyStatus(UploadSession session, int status);
}
