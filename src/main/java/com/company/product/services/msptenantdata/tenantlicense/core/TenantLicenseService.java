/*
 * Reads and removes per-tenant license usage records through a generic resolver and a data-mining
 * DAO. getAllocatedRemoteTenantUsage loads every TenantLicenses record in a read-only transaction.
 * It keeps only those whose tenant is remote and whose desired allocation MultitenancyInfoService
 * reports as consumed, and folds each kept record into an AllocatedRemoteTenantUsage accumulator.
 * removeTenantLicenseByTenant finds a record by its tenant's uuid, reattaches it to the resolver,
 * removes it and returns its id. Criteria queries go straight to the DAO.
 */
package com.company.product.services.msptenantdata.tenantlicense.core;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.msptenantdata.tenantlicense.core.mining.TenantLicenseDataMiningDao;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenses;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantLicenseService {

    @Autowired
    private TenantLicenseDataMiningDao tenantLicenseDataMiningDao;
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    public ListResult getTenantLicenseByCriteria(Filter filter) {
        return tenantLicenseDataMiningDao.getTenantLicenseByCriteria(filter);
    }

    @Transactional(readOnly = true)
    public AllocatedRemoteTenantUsage getAllocatedRemoteTenantUsage() {
        // Every record is loaded in one call, so the cost grows with the total number of tenant
        // licenses, not only the remote ones.
        List<TenantLicenses> tenantLicenses = gr.getAll(TenantLicenses.class);
        AllocatedRemoteTenantUsage usage = new AllocatedRemoteTenantUsage();

        // Only remote tenants whose desired allocation is consumed are counted
        for (TenantLicenses license : tenantLicenses) {
            // A license with a null tenant fails the check below, so add never receives a null
            // tenant.
            Tenant tenant = license.getTenant();
            if (!isRemoteTenantAllocationConsumed(tenant)) {
                continue;
            }
            usage.add(license, tenant);
        }

        // When no record qualifies, the result has every counter at zero; it is never null.
        return usage;
    }

    /**
     * Returns the removed record's id, or null when no record matches tid; lookup failures come
     * out as EventServiceException.
     */
    public Long removeTenantLicenseByTenant(String tid) throws EventServiceException {
        Long tenantLicenseId=null;
            TenantLicenses tenantLicenses = getListTenantLicenseByTid(tid);
            if( tenantLicenses !=null){
                tenantLicenseId = tenantLicenses.getId();
                // The instance returned by reattach, not the looked-up one, is passed to remove.
                tenantLicenses = (TenantLicenses) gr.reattach(tenantLicenses);
                gr.remove(new Identifiable[]{tenantLicenses});
            }
        return tenantLicenseId;
    }

    /**
     * The tenant association is aliased as "tenant" so the lookup can filter on tenant.uuid; any
     * Throwable, including errors, is wrapped in EventServiceException.
     */
    private TenantLicenses getListTenantLicenseByTid(String tid) throws EventServiceException {
        try {
            return (TenantLicenses) gr.getSingleByAttribute(TenantLicenses.class, Restriction.withAlias("tenant"),
                    "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * False for a null or non-remote tenant, so only remote tenants reach the static consumption
     * check.
     */
    private boolean isRemoteTenantAllocationConsumed(Tenant tenant) {
        if (tenant != null && tenant.isRemoteTenant()) {
            return MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant);
        }
        return false;
    }

    /**
     * Mutable totals that are filled only through the private add; every counter is an int sum, so
     * a total above Integer.MAX_VALUE wraps around.
     */
    public static class AllocatedRemoteTenantUsage {
        private int usedWorkloads;
        private int usedVms;
        private int usedSockets;
        private int usedWorkloadsForRtr;
        private int usedVmsForRtr;
        private int usedSocketsForRtr;

        /**
         * A null count counts as 0. Workloads are VMs, EC2 instances, physical servers, physical
         * workstations, Oracle databases and NAS workloads from used NAS size against the desired
         * NAS subscription, which is 0 without allocation info. Example: usedVms 3, EC2 2, others
         * null, NAS workloads 1 adds 6 to usedWorkloads and 3 to usedVms. The Rtr workload counter
         * gets only the Rtr VM count.
         */
        private void add(TenantLicenses license, Tenant tenant) {
            // These locals shadow the fields of the same name, hence the this. prefix when the
            // fields are updated.
            int usedVms = value(license.getUsedVms());
            int usedVmsForRtr = value(license.getUsedVmsForRtr());
            long usedTotalNasSize = AllocationInfo.toNonNegative(license.getUsedTotalNasSize());

            LicenseAllocationInfo allocationInfo = tenant.getLicenseAllocationInfo();
            long nasSizeSubscription = AllocationInfo.toNonNegative(allocationInfo != null? allocationInfo.getAllocatedTotalNasSizeSubscriptionDesired(): null);

            usedWorkloads += usedVms
                    + value(license.getUsedEC2Instances())
                    + value(license.getUsedPhysicalServers())
                    + value(license.getUsedPhysicalWorkstations())
                    + value(license.getUsedOracleDatabases())
                    + LicensingUtils.calculateUsedNasWorkloads(usedTotalNasSize, nasSizeSubscription, true).intValue();
            this.usedVms += usedVms;
            usedSockets += value(license.getUsedSockets());

            usedWorkloadsForRtr += usedVmsForRtr;
            this.usedVmsForRtr += usedVmsForRtr;
            usedSocketsForRtr += value(license.getUsedSocketsForRtr());
        }

        /**
         * Maps null to 0 so that a missing count never fails on unboxing.
         */
        private int value(Integer value) {
            return value != null? value: 0;
        }

        public int getUsedWorkloads() {
            return usedWorkloads;
        }

        public int getUsedVms() {
            return usedVms;
        }

        public int getUsedSockets() {
            return usedSockets;
        }

        public int getUsedWorkloadsForRtr() {
            return usedWorkloadsForRtr;
        }

        public int getUsedVmsForRtr() {
            return usedVmsForRtr;
        }

        public int getUsedSocketsForRtr() {
            return usedSocketsForRtr;
        }
    }

}
