package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Removes all support bundles of the target.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
public class RemoveAllSupportBundleRequest extends AsyncSupportedRequest {
    private SupportBundle.TARGET target;
}
