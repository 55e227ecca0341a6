package COM.elrolix.fme;

import COM.elrolix.fmeobjects.IFMELogFile;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Writes the reader's numbered messages to the host log. Texts come from the bundled
 * {@code IcebergMessages.properties} by number, formatted with the caller's arguments.
 */
final class IcebergLogger {
    private static final ResourceBundle kMessages =
            ResourceBundle.getBundle("COM.elrolix.fme.IcebergMessages");

    private final IFMELogFile logFile_;
    private final String name_;

    IcebergLogger(IFMELogFile logFile, String name) {
        logFile_ = logFile;
        name_ = name;
    }

    /** Logs message {@code number}; severity 0 inform, 1 warn, 2 error. */
    void logMessage(int number, int severity, Object... args) {
        String text = MessageFormat.format(kMessages.getString(String.valueOf(number)), args);
        logFile_.logMessageString(name_ + " " + number + ": " + text, severity);
    }
}
