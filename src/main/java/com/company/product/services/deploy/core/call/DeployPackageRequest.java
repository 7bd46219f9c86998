package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Installs a package on the endpoint. force installs over an existing installation, update
 * upgrades it, repair reinstalls a broken one; targetFolder overrides the installation folder.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployPackageRequest {
    private EndpointInfo endpointInfo;
    private PackageDeploymentService.TARGET target;
    private TransporterPackageOptions options;
    private ProgressListener progressListener;
    private boolean force;
    private boolean update;
    private boolean repair;
    private String targetFolder;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
