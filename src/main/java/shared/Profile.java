package shared;

/**
 * The managed app configuration: the credential to activate, its activation URL and the display
 * name to show.
 */
public class Profile {
    public final String credentialId;
    public final String url;
    public final String displayName;

    public Profile(String credentialId, String url, String displayName) {
        this.credentialId = credentialId;
        this.url = url;
        this.displayName = displayName;
    }
}
