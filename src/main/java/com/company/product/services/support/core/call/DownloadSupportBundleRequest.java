/*
 * Carries the support bundle to download, with Lombok generating its accessors so that setters
 * return the request and calls can be chained.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Support bundle download request.
 */
@Data
@Accessors(chain = true)
public class DownloadSupportBundleRequest extends AbstractRequest {
    /**
     * The bundle the download acts on.
     */
    private SupportBundle supportBundle;
}
