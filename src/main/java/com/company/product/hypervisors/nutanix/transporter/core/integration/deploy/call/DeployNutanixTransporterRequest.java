package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deploys a Nutanix transporter VM for the given transporter host, reporting to the progress listener.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployNutanixTransporterRequest extends AsyncSupportedRequest {

    private TransporterHost transporterHost;

    private ProgressListener progressListener;
}
