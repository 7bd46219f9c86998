package com.company.product.services.licensing.status;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the licensing state of the current tenant in its database, so that it survives a restart.
 */
@Service
public class LicensingStatusService {

    @Autowired
    private GenericResolver gr;

    /**
     * The stored status, or null when none was saved yet.
     */
    @Transactional(readOnly = true)
    public LicensingStatus getStatus() {
        List<LicensingStatus> all = gr.getAll(LicensingStatus.class);
        return all.isEmpty() ? null : all.get(0);
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void saveState(LicensingState state) {
        LicensingStatus status = getStatus();
        if (status == null) {
            status = new LicensingStatus();
        }
        status.setLicenseUuid(state.getLicense() != null ? state.getLicense().getUuid() : null)
                .setInstallDate(state.getLicenseInstallDate())
                .setTimeWorked(state.getTimeWorkedMillis())
                .setRestoreCounter(state.getRestoreCounter())
                .setLimitedMode(state.isLimitedMode());
        gr.saveAndFlush(status);
    }
}
