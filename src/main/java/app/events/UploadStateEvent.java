package app.events;

/**
 * New uploads were queued in the upload service.
 */
public class UploadStateEvent {
}
