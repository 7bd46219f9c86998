package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.hypervisors.shared.vmware.event.EventError108;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError109;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Shared failure reporting of the script execution channels: a rejected guest login raises
 * EventError108, a denied access EventError109 and any other failure EventError105 with its
 * description. Each channel tells which of its exceptions mean which.
 */
public abstract class AbstractScriptExecution implements ScriptExecution {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public void processException(VirtualMachine vm, Exception exception, String actionName) {
        String vmName = vm == null ? Lang.get("common.na") : vm.getName();
        alerter.warn(exception);
        if (isInvalidCredential(exception)) {
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError108(actionName, vmName));
        } else if (isAccessDenied(exception)) {
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError109(actionName, vmName));
        } else {
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                    new EventError105(actionName, vmName, Utils.getDescription(exception)));
        }
    }

    /**
     * Whether the exception tells that the guest rejected the credential.
     */
    protected abstract boolean isInvalidCredential(Exception exception);

    /**
     * Whether the exception tells that the credential lacks the rights the action needs.
     */
    protected abstract boolean isAccessDenied(Exception exception);
}
