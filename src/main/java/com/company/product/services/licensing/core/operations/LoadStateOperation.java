package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.annotations.N;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Builds the licensing state of a licence from what was stored about it: the system data hive or
 * the tenant's licensing status. Stored values count only for the same licence; a new licence
 * starts now with no time worked.
 */
@Service
public class LoadStateOperation {

    /**
     * timeWorked, when given, is the time recorded on the licence itself and wins over the hive.
     */
    public LicensingState loadFromHive(@N HiveLicensingState hiveState, @N ProductLicense productLicense, @N Long timeWorked) {
        boolean sameLicense = hiveState != null && productLicense != null && productLicense.getUuid() != null
                && productLicense.getUuid().equals(hiveState.getLicenseUuid());
        DateTime installDate = sameLicense && hiveState.getInstallDate() != null ? hiveState.getInstallDate()
                : DatetimeUtils.getCurrentDatetime();
        long worked = timeWorked != null ? timeWorked : (sameLicense ? hiveState.getTimeWorked() : 0L);
        LicensingState state = new LicensingState(productLicense, productLicense != null ? installDate : null, worked);
        if (hiveState != null) {
            state.updateRestoreCounter(hiveState.getRestoreCounter());
        }
        return state;
    }

    /**
     * A tenant licence runs on the time worked of the master tenant when its state is given.
     */
    public LicensingState loadFromState(@N LicensingStatus status, @N ProductLicense productLicense, @N LicensingState masterState) {
        boolean sameLicense = status != null && productLicense != null && productLicense.getUuid() != null
                && productLicense.getUuid().equals(status.getLicenseUuid());
        DateTime installDate = sameLicense && status.getInstallDate() != null ? status.getInstallDate()
                : DatetimeUtils.getCurrentDatetime();
        long worked = masterState != null ? masterState.getTimeWorkedMillis() : (sameLicense ? status.getTimeWorked() : 0L);
        LicensingState state = new LicensingState(productLicense, productLicense != null ? installDate : null, worked);
        if (status != null) {
            state.updateRestoreCounter(status.getRestoreCounter());
        }
        return state;
    }
}
