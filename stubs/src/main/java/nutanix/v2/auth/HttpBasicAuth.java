// Stand-in for the Nutanix Prism v2 REST client runtime (nutanix.v2), which no package registry serves.
package nutanix.v2.auth;

import java.util.Map;

import okhttp3.Credentials;

/**
 * HTTP basic authentication of Prism requests.
 */
public class HttpBasicAuth {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Adds the Authorization header, unless no username is set.
     */
    public void applyToParams(Map<String, String> headerParams) {
        if (username == null && password == null) {
            return;
        }
        headerParams.put("Authorization", Credentials.basic(username == null ? "" : username, password == null ? "" : password));
    }
}
