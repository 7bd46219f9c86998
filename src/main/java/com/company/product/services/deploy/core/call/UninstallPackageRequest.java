package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes the installed product from the endpoint, running the uninstall scripts when given.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UninstallPackageRequest {
    private EndpointInfo endpoint;
    private TransporterPackageOptions options;
    private ProgressListener progressListener;
    private List<String> uninstallScripts;

    /**
     * The scripts to run, in order.
     */
    public UninstallPackageRequest setUninstallScripts(String... uninstallScripts) {
        this.uninstallScripts = uninstallScripts == null ? null : Arrays.asList(uninstallScripts);
        return this;
    }

    public UninstallPackageRequest setUninstallScripts(List<String> uninstallScripts) {
        this.uninstallScripts = uninstallScripts;
        return this;
    }
}
