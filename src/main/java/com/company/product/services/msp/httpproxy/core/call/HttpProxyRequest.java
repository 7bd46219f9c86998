/*
 * Serializable description of one proxied HTTP call: identifiers, URI, method, body as text or
 * bytes, extra details, debug switches and a wait limit. Lombok generates chained setters and
 * getters, which create uses to fill every field in one expression.
 */
package com.company.product.services.msp.httpproxy.core.call;

import com.company.product.services.msp.httpproxy.HttpProxyConstants;
import com.company.product.socket.sending.dto.HttpMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Http request object that is used to serialize client request parameters and send it via SocketSending service
 *
 */
@Setter
@Getter
@Accessors(chain=true)
public class HttpProxyRequest implements Serializable, HttpMessage {

  private long requestId;

  private String tenantUuid;

  private String uri;

  private HttpProxyConstants.METHOD method;

  private String requestBody;

  private byte[] requestBodyBytes;

  private Map<String, Object> requestDetails  = new HashMap<>();

  private boolean debug;

  private boolean debugRequestResponse;
  private boolean debugResponseContent;

  private int     maxWaitTime         = 0;


  /**
   * The debugResponseToFile argument is stored in the debugResponseContent field.
   */
  public static HttpProxyRequest create(long requestId, String tenantUuid, String uri, HttpProxyConstants.METHOD method, String requestBody, byte[] requestBodyBytes, Map<String, Object> requestDetails, boolean debug, boolean debugRequestResponse, boolean debugResponseToFile, int maxWaitTime) {
    return new HttpProxyRequest()
      .setRequestId(requestId)
      .setTenantUuid(tenantUuid)
      .setUri(uri)
      .setMethod(method)
      .setRequestBody(requestBody)
      .setRequestBodyBytes(requestBodyBytes)
      .setRequestDetails(requestDetails)
      .setDebug(debug)
      .setDebugRequestResponse(debugRequestResponse)
      .setDebugResponseContent(debugResponseToFile)
      .setMaxWaitTime(maxWaitTime)
    ;
  }

  /**
   * Never returns null: a null map yields a fresh empty map, so changes to that result are not
   * stored in the request.
   */
  public Map<String, Object> getRequestDetails() {
    return requestDetails == null ? new HashMap<>() : requestDetails;
  }

  /**
   * Removes the tenant path segment: for tid abc, /t/abc/api/x becomes /api/x, while a null or
   * empty uri yields an empty string.
   */
  public static String buildUri(String tid, String uri) {
    return uri == null || uri.isEmpty()
      ? ""
      : uri.replaceAll("t/"+tid+"/", "");
  }

}
