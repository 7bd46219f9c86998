package com.company.product.utils.net;

import java.net.URL;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a URL can be downloaded: the URL reached after redirects, the HTTP status of a failure or the exception of a request that
 * failed, and the length of the content.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExistsResponse {

	private boolean exists;
	private URL targetUrl;
	private int httpCode;
	private String httpMessage;
	private long contentLength;
	private Exception exception;
}
