// Stand-in for the host application's log interface: only the members the plug-in calls.
package COM.elrolix.fmeobjects;

/** The translation log. */
public interface IFMELogFile {
    /** Writes one message; severity 0 inform, 1 warn, 2 error. */
    void logMessageString(String message, int severity);
}
