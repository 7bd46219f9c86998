/*
 * Refreshes job object resources for VME virtual machines, as a prototype Spring bean that extends
 * the shared refresh action. The source vid is read from the request context. When a refresh fails
 * because the whole VME manager is unavailable, the failure becomes a localized message naming
 * that manager. The name is read inside a closure run through gr.readAndReturn, and any other
 * failure yields null.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.util.VmeUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.AbstractRefreshJobObjectResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance for each lookup of this bean.
 */
@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshJobObjectResources extends AbstractRefreshJobObjectResources {

    public static final String BEAN_NAME = "VmeRefreshJobObjectResources";

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return null;
    }

    @Override
    public String getSourceVid(RunJobObjectActionRequest request) {
        // The vid comes from the context's source object, not from the virtual machine.
        return request.getContext().getSourceObject().getSourceVid();
    }

    /**
     * Describes a refresh failure caused by the VME manager being unavailable, naming the manager
     * when it can be resolved. Returns {@code null} for any other failure.
     */
    @Override
    protected String describeRefreshFailure(VirtualMachine vm, Exception cause) {
        if (!isManagerFailure(vm, cause)) {
            return null;
        }
        // This default localized name is kept if the lookup throws or finds no discovery item.
        String managerName = Lang.get("name.vme.manager");
        try {
            String itemName = gr.readAndReturn(new ExecuteAndReturnClosure() {
                {
                    Objects.requireNonNull(RefreshJobObjectResources.this);
                }

                @Override
                public <T> T execute() {
                    // The VM is reattached through gr before its discovery item is read. The cast
                    // holds because isManagerFailure already checked the type.
                    VmeDiscoveryItem manager =
                        gr.reattach((VmeVirtualMachine) vm).getDiscoveryItem();
                    return manager == null ? null : (T) manager.getName();
                }
            });
            // A null name leaves the default in place.
            if (itemName != null) {
                managerName = itemName;
            }
        } catch (Throwable t) {
            // soft handling - use a default name
            alerter.error(t);
        }
        // The manager name, either found or the default, fills the message template.
        return Lang.get("vme.job.manager.unavailable", managerName);
    }

    /**
     * Determines whether the failure concerns a VME virtual machine and is due to the whole
     * manager being unavailable.
     */
    static boolean isManagerFailure(VirtualMachine vm, Exception cause) {
        // A non-VME machine yields false without the cause being inspected.
        return vm instanceof VmeVirtualMachine && VmeUtils.isManagerUnavailable(cause);
    }
}
