/*
 * Unchecked exception type that has no message, cause or fields of its own.
 */
package app.error;

public class AppException extends RuntimeException {}
