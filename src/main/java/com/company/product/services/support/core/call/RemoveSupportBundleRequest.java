/*
 * Asynchronous-capable request naming the support bundle to remove, built through the one-argument
 * constructor that Lombok generates.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Support bundle delete request
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
public class RemoveSupportBundleRequest extends AsyncSupportedRequest {
    /**
     * The only field, so it is the single argument of the generated constructor.
     */
    private SupportBundle supportBundle;
}
