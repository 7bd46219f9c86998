// Stand-in for the Nutanix Prism v2 REST client runtime (nutanix.v2), which no package registry serves.
package nutanix.v2;

import java.util.List;
import java.util.Map;

/**
 * Status, headers and decoded body of a Prism response.
 */
public class ApiResponse<T> {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final T data;

    public ApiResponse(int statusCode, Map<String, List<String>> headers, T data) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public T getData() {
        return data;
    }
}
