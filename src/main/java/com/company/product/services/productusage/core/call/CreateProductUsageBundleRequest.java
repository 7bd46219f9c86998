/*
 * Carries the inputs of one product usage collection as a mutable holder: the user, transfer type,
 * uninstall flag, tenant and job run window. Each setter stores its value and returns the same
 * instance, so a request can be built in one chained expression. Getters return the stored values,
 * and any field never set stays null, or false for the uninstall flag.
 */
package com.company.product.services.productusage.core.call;

import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.productusage.core.dao.JobRunWindow;

/**
 * Request model for internal product usage collection method
 **/
public class CreateProductUsageBundleRequest {
    private User user;
    private ProductUsageBundleConstants.TRANSFER_TYPE transferType;
    private boolean isUninstall;
    private Tenant tenant;
    /**
     * The query classes read their window from JobRunWindow.current() rather than from a request,
     * so this value reaches them only while it is bound to the thread through JobRunWindow.apply.
     */
    private JobRunWindow jobRunWindow;

    public User getUser() {
        return user;
    }

    public CreateProductUsageBundleRequest setUser(final User user) {
        this.user = user;
        return this;
    }

    public ProductUsageBundleConstants.TRANSFER_TYPE getTransferType() {
        return transferType;
    }

    public CreateProductUsageBundleRequest setTransferType(final ProductUsageBundleConstants.TRANSFER_TYPE transferType) {
        this.transferType = transferType;
        return this;
    }

    public boolean isUninstall() {
        return isUninstall;
    }

    public CreateProductUsageBundleRequest setUninstall(boolean uninstall) {
        isUninstall = uninstall;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public CreateProductUsageBundleRequest setTenant(final Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public JobRunWindow getJobRunWindow() {
        return jobRunWindow;
    }

    public CreateProductUsageBundleRequest setJobRunWindow(final JobRunWindow jobRunWindow) {
        this.jobRunWindow = jobRunWindow;
        return this;
    }
}
