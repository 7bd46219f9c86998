package com.company.product.services.licensing.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.status.model.LicensingStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Touches the database of the current tenant, so that an unavailable database shows up as an
 * exception before a licensing lock is taken.
 */
@Service
public class TenantDatabaseProbe {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public void touchCurrentTenantDatabase() {
        gr.getAll(LicensingStatus.class);
    }
}
