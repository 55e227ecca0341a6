// Stand-in for the host application's session interface: only the members the plug-in calls.
package COM.elrolix.fmeobjects;

/** The host session, which holds the user's named OAuth connections. */
public interface IFMESession {
    /** The access token of a named OAuth connection; throws when the name is unknown. */
    String fetchOAuthToken(String connectionName) throws Exception;
}
