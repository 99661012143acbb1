package net.draravo.installer.backend;

/**
 * Receives the progress and the errors of the Installer
 */
public interface StatusHandler{

	void initProgress(int percent);

	void handleProgress(int percent, String status);

	void handleError(String message);
}
