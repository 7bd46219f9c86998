/*
 * Describes removal of one transporter host as an async-capable request, with chained setters and
 * three flags.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class RemoveTransporterRequest extends AsyncSupportedRequest{

    private TransporterHost instance;
    private boolean destroy = false;
    /**
     * The only flag defaulting to true; the other two start false.
     */
    private boolean destroyDeployIsPending = true;
    private boolean requireUnacceptedActiveDirectConnect = false;
}
