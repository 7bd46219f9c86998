package com.company.product.services.transporter.core.integration;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;

import org.springframework.stereotype.Service;

/**
 * Upgrades of Linux transporters that connect to the director by themselves (active direct
 * connect). The director holds no account on such hosts, so it cannot install a new version
 * there: the upgrade is refused with GenericTransporterDeploymentServiceException, which a
 * "try upgrade" discovery turns into a skipped upgrade.
 */
@Service
public class GenericLinuxTransporterDeploymentService {

    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws GenericTransporterDeploymentServiceException {
        throw new GenericTransporterDeploymentServiceException(Lang.get("services.transporter.upgrade.direct.connect.unsupported",
                request.getTransporterHost().getName()));
    }
}
