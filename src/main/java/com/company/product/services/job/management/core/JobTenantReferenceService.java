package com.company.product.services.job.management.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.TenantReferenceAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The jobs of a tenant refer to it: a tenant that has jobs cannot be removed.
 */
@Service
public class JobTenantReferenceService implements TenantReferenceAware {

    @Autowired
    private GenericResolver gr;

    /**
     * The jobs in the tenant's own database, read in a transaction of its own in the tenant's context. A disabled
     * tenant's database is closed, so it tells no jobs.
     */
    @Override
    public List<? extends Identifiable> getReferences(Tenant tenant) throws Exception {
        if (!MultitenancyInfoService.isEnabled(tenant.getUuid())) {
            return Collections.emptyList();
        }
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <R> R execute() {
                        List<Job> jobs = gr.getAll(Job.class);
                        // the inventory node of a job reads its options after this session has closed
                        jobs.forEach(job -> Hibernate.initialize(job.getJobOptions()));
                        return (R) jobs;
                    }
                });
            }
        }.runAsSystem(tenant.getUuid());
    }
}
