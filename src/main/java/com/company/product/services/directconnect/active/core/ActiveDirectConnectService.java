/*
 * Fronts active direct-connect transporter handling. accept and reject delegate to operation
 * components. update changes a transporter's direct-connect status and then refreshes pending
 * notifications. The tenant queries run as the system user of the given tenant.
 * canInstallNewCertificate collects, across enabled local tenants, the jobs assigned to active
 * transporters, and allows installation only when none are found. Most methods either wrap
 * failures in ActiveDirectConnectServiceException or log them and return a fallback value.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.directconnect.active.core.operation.AcceptActiveDirectConnectOperation;
import com.company.product.services.directconnect.active.core.operation.RejectActiveDirectConnectOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.proxy.connection.AcceptResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    private AcceptActiveDirectConnectOperation acceptActiveDirectConnectOperation;
    @Autowired
    private RejectActiveDirectConnectOperation rejectActiveDirectConnectOperation;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * The operation's run already wraps failures in ActiveDirectConnectServiceException, so a
     * failure surfacing here is wrapped a second time.
     */
    public AcceptResult accept(final long id, final String password) throws ActiveDirectConnectServiceException {
        try {
            return acceptActiveDirectConnectOperation.run(id, password);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    public void reject(TransporterHost th) throws ActiveDirectConnectServiceException {
        try {
            rejectActiveDirectConnectOperation.run(th);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    /**
     * Loads the transporter by id, sets the status and saves it. Only after a successful save does
     * it ask TransporterHostService to check and notify pending direct-connect transporters. A
     * failure in load, set or save is wrapped by the inner catch and then wrapped again by the
     * outer one.
     */
    public TransporterHost update(Long id, TransporterHost.DIRECT_CONNECT_STATUS status) throws ActiveDirectConnectServiceException {
        try {
            TransporterHost transporterHost = null;
            try {
                transporterHost = gr.get(TransporterHost.class, id);

                transporterHost.setDirectConnectStatus(status);

                gr.save(transporterHost);
            } catch (Throwable t) {
                throw new ActiveDirectConnectServiceException(t);
            }

            transporterHostService.checkAndNotifyPendingDirectConnectTransporters();

            return transporterHost;
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    /**
     * Queries transporters with directConnectType ACTIVE and a null masterTenantVid, running as
     * tenant uuid's system user. Any failure is logged and an empty immutable list is returned.
     */
    public List<TransporterHost> getTenantActiveTransporters(final String uuid) {
        try {
            return new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) gr.getMultipleByAttribute(TransporterHost.class, null, new Object[]{"directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE, "masterTenantVid", null});
                }
            }.runAsSystem(uuid);
        } catch (Throwable t) {
            alerter.error(t);
            return Collections.emptyList();
        }
    }

    /**
     * Adds the jobs assigned to every active transporter of the tenant to blockingItems and
     * returns that same set. On failure it logs the error and returns the passed set.
     */
    public Set<Identifiable> getBlockingJobsByActiveTransporter(final String uuid, final Set<Identifiable> blockingItems) {
        try {
            return new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Only directConnectType is matched here; unlike getTenantActiveTransporters,
                    // there is no masterTenantVid condition.
                    List<TransporterHost> activeList = gr.getMultipleByAttribute(TransporterHost.class, null, new Object[]{"directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE});
                    for (TransporterHost th : activeList) {
                        // The job ids assigned to the transporter by the load manager are resolved
                        // to Job entities.
                        List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(th);
                        List<Job> runningJobs = gr.get(Job.class, runningJobIds);
                        // Jobs go straight into the caller's set. If a later transporter fails,
                        // the additions already made stay in the set that the catch returns.
                        blockingItems.addAll(runningJobs);
                    }
                    return (T) blockingItems;
                }
            }.runAsSystem(uuid);
        } catch (Throwable t) {
            alerter.error(t);
            return blockingItems;
        }
    }

    /**
     * Runs as the master tenant.
     */
    @RunAsMasterTenant
    public OperationCheckResponse canInstallNewCertificate() {
        // The capacity of 10 is only an initial sizing hint for the set.
        Set<Identifiable> blockingItems = new HashSet<>(10);

        final Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (String tid : enabledTenants.keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) { //Double-check. Skip disabled tenants
                continue;
            }

            // A failure for one tenant is logged and the loop goes on with the next tenant.
            try {
                // The reassignment keeps the same set.
                blockingItems = getBlockingJobsByActiveTransporter(tid, blockingItems);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        // The boolean passed is true only when no blocking job was found in any tenant.
        return new OperationCheckResponse(new ArrayList<>(blockingItems),
                null,
                blockingItems.isEmpty());
    }
}
