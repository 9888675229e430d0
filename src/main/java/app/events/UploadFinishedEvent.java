package app.events;

/**
 * The upload service has finished all uploads.
 */
public class UploadFinishedEvent {
}
