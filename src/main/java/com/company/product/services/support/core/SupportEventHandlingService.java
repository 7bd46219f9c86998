package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * When a tenant is enabled, fails the support bundles that a previous run of the product left
 * queued or in progress: their tasks ended with that run, so they would never finish.
 */
@Service
public class SupportEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private SupportBundleService supportBundleService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<SupportBundle> interrupted = new ArrayList<>(supportBundleService.getAllInProgressSupportBundles());
                Collection<SupportBundle> queued = supportBundleService.getAllQueued();
                interrupted.addAll(queued);
                for (SupportBundle sb : interrupted) {
                    alerter.l7warn("services.support.bundle.interrupted", sb.getName(), sb.getState());
                    supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC,
                            Lang.get("services.support.bundle.interrupted", sb.getName(), sb.getState()));
                    supportBundleService.updateState(sb, SupportBundle.STATE.FAILED);
                }
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }
}
