/*
 * Narrows a map of inventory ids planned for removal, keyed by inventory type, by dropping items
 * that something still references. run checks jobs, then network mappings, then the monitoring
 * hook and the subclass's own checks, all inside one gr.read call. Afterwards, only on the master
 * tenant in multitenancy mode, it checks each tenant. Every check hands the vid of a referenced
 * item, with a localized reason, to the subclass's removeFromList, which works on the same map
 * that later checks read. The job and network checks iterate a deepCopy so removals do not disturb
 * their loops, and the job and tenant checks stop early once isEmpty reports nothing left.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.datasecurity.alert.core.AlertTemplateService;
import com.company.product.services.datasecurity.monitoring.core.MonitoringService;
import com.company.product.services.datasecurity.monitoring.core.MonitoringServiceException;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesRequest;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesResponse;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractFilterRemoveListOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected NetworkMappingService networkMappingService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected MultitenancyFencingService multitenancyFencingService;

    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected AlertTemplateService alertTemplateService;

    @Autowired
    protected MonitoringReportService monitoringReportService;

    /**
     * Nothing is returned; the result is whatever removeFromList leaves in the passed map. Any
     * Throwable, including one from a subclass hook, is rethrown wrapped in
     * HypervisorDiscoveryServiceException.
     */
    public void run(Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervisorDiscoveryServiceException {
        try {
            gr.read(() -> {
                filterRemoveListExceptTenant(plannedForRemoval);
            });

            // Tenant references are checked only from the master tenant with multitenancy enabled;
            // otherwise the non-tenant checks are the whole filter.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                removeReferenceByTenants(plannedForRemoval);
            }

        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Order matters: each later check sees the map already narrowed by the earlier ones, so an
     * item dropped for a job is not looked up again for network mappings.
     */
    private void filterRemoveListExceptTenant(Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervisorDiscoveryServiceException {
        try {
            removeReferencedByJobs(plannedForRemoval);
            removeReferencedByNetworkMappings(plannedForRemoval);
            removeReferencedByMonitoring(plannedForRemoval);
            removeAdditionalItems(plannedForRemoval);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Left empty here, so by default monitoring keeps nothing out of removal; subclasses may
     * override it.
     */
    protected void removeReferencedByMonitoring(Map<HasTypeId, Set<Long>> plannedForRemoval) throws MonitoringServiceException {
    	
    }

    /**
     * For every job and every id still planned, this asks the job service whether the job refers
     * to that vid, then drops each vid the job's execution steps list as a source. The copy is
     * taken once before the job loop, so later jobs revisit ids already dropped, and the contains
     * check below skips those. A JobServiceException for one job and vid is only reported through
     * alerter and the scan goes on, leaving that item planned.
     */
    private void removeReferencedByJobs(Map<HasTypeId, Set<Long>> plannedForRemoval) throws JobExecutionStepServiceException {
        List<Job> jobs = gr.getAll(Job.class);
        Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);

        for (Job job : jobs) {

            if (isEmpty(plannedForRemoval)) {
                // All the objects are removed.
                return;
            }

            // Jobs can reference multiple items, check all of the items
            for (Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {

                // A null set is allowed in the map and means no ids for that type.
                if (entry.getValue() == null) {
                    continue;
                }

                for (Long id : entry.getValue()) {

                    // it may have been removed in the previous iteration, check if it is still here
                    if (!plannedForRemoval.get(entry.getKey()).contains(id)) {
                        continue;
                    }

                    try {
                        String vid = InventoryTypeService.toVid(entry.getKey(), id);

                        CheckJobContainsReferencesRequest checkRequest = new CheckJobContainsReferencesRequest()
                                .setJob(job)
                                .setVid(vid)
                                .setIncludeCurrentInfo(true)
                                .setIncludeScheduleInfo(true)
                                .setFilter(Job.FILTER_TYPE.ALL)
                                .setCallback(null);

                        CheckJobContainsReferencesResponse checkResponse = jobService.checkJobContainsReferences(checkRequest);
                        if (checkResponse.isContainsReferences()) {
                            // The reason names the job and joins the reported locations with ", ",
                            // so locations [a, b] give "a, b".
                            String reason = Lang.get("services.discovery.ict.reason1", job.getName(),
                                    StringUtils.join(checkResponse.getLocations(), ", "));
                            removeFromList(vid, plannedForRemoval, reason);
                        }
                    } catch (JobServiceException e) {
                        alerter.error(e);
                    }
                }
            }

            // Step sources are passed to removeFromList unconditionally, whether or not they are
            // in the map.
            List<String> stepsSourceVidList = jobExecutionStepService.getSourcesFromJobExecutionStepsForJob(job);
            for (String vid : stepsSourceVidList) {
                removeFromList(vid, plannedForRemoval, Lang.get("services.discovery.ict.reason2", job.getName()));
            }
        }
    }

    /**
     * Sends the whole remaining map to the fencing service once per tenant from
     * getAllTenant(false), so each tenant sees only what earlier tenants left. A failure for one
     * tenant, including one in the removal step, is reported and the loop moves on to the next
     * tenant.
     */
    private void removeReferenceByTenants(final Map<HasTypeId, Set<Long>> plannedForRemoval) throws TenantServiceException {
        if (plannedForRemoval == null || plannedForRemoval.isEmpty()) {
            return;
        }

        List<Tenant> tenants = tenantService.getAllTenant(false);
        for (Tenant tenant : tenants) {

            if (isEmpty(plannedForRemoval)) {
                // All the objects are removed.
                return;
            }

            try {
                CheckTenantContainsReferencesRequest request = new CheckTenantContainsReferencesRequest()
                        .setTenant(tenant)
                        .setCheckVidList(plannedForRemoval);
                CheckTenantContainsReferencesResponse response = multitenancyFencingService.checkTenantContainsReferences(request);
                if (!response.getReferencedVids().isEmpty()) {

                    String reason = Lang.get("services.discovery.ict.reason6", new Object[]{
                            tenant.getName(),
                            StringUtils.join(response.getLocations(), ", ")});

                    // run calls this method outside its gr.read block, so the removal opens its
                    // own read here, as every other removeFromList call in this class runs inside
                    // gr.read.
                    gr.read(() -> {
                        for (String vid : response.getReferencedVids()) {
                            removeFromList(vid, plannedForRemoval, reason);
                        }
                    });
                }
            } catch (Throwable ex) {
                alerter.error(ex);
            }
        }
    }

    /**
     * Only keys of the NETWORK type class are checked, one vid per id; a failed lookup for one
     * network is reported and that network stays planned. Unlike the job check, this loop neither
     * re-checks that an id is still planned nor stops when the map empties.
     */
    private void removeReferencedByNetworkMappings(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);

        for (Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {

            // Network Mappings reference only Virtual Networks.
            if (!InventoryTypeService.isTypeClass(entry.getKey(), InventoryTypeProvider.TYPE_CLASS.NETWORK)) {
                continue;
            }

            Set<Long> idList = entry.getValue();
            if (idList == null || idList.isEmpty()) {
                continue;
            }

            for (Long id : idList) {
                String networkVid = InventoryTypeService.toVid(entry.getKey(), id);
                try {
                    if (networkMappingService.containsReferencesTo(networkVid)) {
                        removeFromList(networkVid, plannedForRemoval, Lang.get("services.discovery.ict.reason3"));
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Subclass hook run last among the non-tenant checks, inside the same read block.
     */
    protected abstract void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval);

    /**
     * Subclasses take the item named by vid out of plannedForRemoval, with reason saying why it is
     * kept; callers may pass vids that are not in the map, such as job step sources.
     */
    protected abstract void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason);

    /**
     * Keys are shared, each id set is copied, null sets stay null and a null map gives null. For
     * example, after copying {net: [1, 2]}, removing 1 from the original leaves the copy at [1,
     * 2].
     */
    protected Map<HasTypeId, Set<Long>> deepCopy(Map<HasTypeId, Set<Long>> plannedForRemoval) {

        if (plannedForRemoval == null)
            return null;

        Map<HasTypeId, Set<Long>> copy = new HashMap<>(plannedForRemoval.size());

        for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<>(entry.getValue()));
        }

        return copy;
    }

    /**
     * A type whose set is null or empty holds nothing, so {A: null, B: []} counts as empty while
     * {A: [], B: [5]} does not.
     */
    protected boolean isEmpty(Map<HasTypeId, Set<Long>> plannedForRemoval) {

        if (plannedForRemoval == null || plannedForRemoval.isEmpty())
            return true;

        for (HasTypeId type : plannedForRemoval.keySet()) {
            Set<Long> items = plannedForRemoval.get(type);
            if (items != null && !items.isEmpty())
                return false;
        }

        return true;
    }
}
