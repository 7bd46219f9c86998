// Stand-in for the Nutanix Prism v2 REST client runtime (nutanix.v2), which no package registry serves.
package nutanix.v2;

import java.util.List;
import java.util.Map;

/**
 * Receives the outcome of a request run by {@link ApiClient2#executeAsync}.
 */
public interface ApiCallback<T> {

    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);

    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);
}
