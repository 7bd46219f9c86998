/*
 * Serializable reply sent back for an HttpProxyRequest, carrying either text or a binary file
 * reference, along with content headers, status, cookie and a failure reason. Factory methods
 * build the common shapes, Lombok supplies chained accessors, and getText is written by hand.
 */
package com.company.product.services.msp.httpproxy.core.call;

import com.company.product.socket.sending.dto.HttpMessage;

import java.io.File;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * HTTP response object that is used to send response details via Socket back to the {@link HttpProxyRequest} sender
 *
 */
@Getter
@Setter
@Accessors(chain=true)
public class HttpProxyResponse implements Serializable, HttpMessage {

  private String  text;
  private boolean binary;
  private File    binaryFile;

  private String contentType;
  private String contentDisposition;
  private long   contentLength;

  private int     status;
  private String  cookie;

  /**
   * Starts as an empty string rather than null, unlike the other string fields.
   */
  private String  failureReason = "";

  public static HttpProxyResponse createDefault(){
    return new HttpProxyResponse();
  }

  public static HttpProxyResponse create(String text, int status, String cookie){
    return new HttpProxyResponse()
      .setText(text)
      .setStatus(status)
      .setCookie(cookie);
  }

  /**
   * Only the text is set, so status stays at the int default of 0.
   */
  public static HttpProxyResponse notAuthenticated(String message) {
    return new HttpProxyResponse()
      .setText(message)
    ;
  }

  // ACCESSORS

  public boolean isBinary() {
    return binary;
  }

  /**
   * Returns an empty string for null text and otherwise removes every occurrence of the fixed
   * three-character escape sequence. toString reads the raw field instead.
   */
  public String getText(){
    return null == text ? "" : text.replaceAll("\u00ef\u00bb\u00bf", "");
  }

  @Override
  public String toString(){
    return  "HttpProxyResponse{"
      + ", status=" + status
      + ", cookie='" + cookie + '\''
      + ", failureReason='" + failureReason + '\''
      + ", text='" + text + '\''
      + ", binary=" + binary
      + ", contentType='" + contentType + '\''
      + ", contentDisposition='" + contentDisposition + '\''
      + ", contentLength=" + contentLength
      + "}"
      ;
  }
}
