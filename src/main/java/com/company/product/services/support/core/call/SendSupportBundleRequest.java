/*
 * Asynchronous-capable request to send a support bundle, optionally forcing the send.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Support bundle send request
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
public class SendSupportBundleRequest extends AsyncSupportedRequest {
    private SupportBundle supportBundle;
    /**
     * The generated constructor takes the bundle first and then this flag, in declaration order.
     */
    private boolean forceSendCallHome;
}
