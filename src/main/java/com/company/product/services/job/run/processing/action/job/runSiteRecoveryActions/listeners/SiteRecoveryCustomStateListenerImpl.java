package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.util.logging.Alerter;

/**
 * Stores the custom state that a plugin job reports on the site recovery action object it runs
 * for, the same way job object runs store theirs.
 */
public class SiteRecoveryCustomStateListenerImpl extends JobCustomStateListenerImpl {

    public SiteRecoveryCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, SourceObject actionObject,
                                               AccountInfo accountInfo) {
        super(alerter, runAsService, gr, actionObject, accountInfo);
    }
}
