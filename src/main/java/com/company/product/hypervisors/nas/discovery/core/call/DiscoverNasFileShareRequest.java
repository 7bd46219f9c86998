package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Discovers one file share through the transporter of its discovery item.
 */
@Data
@Accessors(chain = true)
public class DiscoverNasFileShareRequest extends AsyncSupportedRequest {

    private NasFileShare nasFileShare;
}
