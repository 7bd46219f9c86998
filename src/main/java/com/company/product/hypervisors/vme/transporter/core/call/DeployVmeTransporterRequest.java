/*
 * Mutable parameter object for deploying a transporter over VME; Lombok generates getters and
 * chained setters, so a request is built as new
 * DeployVmeTransporterRequest().setTransporterHost(h).setServerId(id).
 */
package com.company.product.hypervisors.vme.transporter.core.call;

import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
public class DeployVmeTransporterRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private VmeService vmeService;
    private long serverId;
}
