/*
 * Discovers the savepoint for one AMI in a region and records it against that AMI. run asks a
 * freshly created discovery service for the savepoint, copies the request's instance type onto it,
 * then passes the AMI and savepoint to AmiService; any failure reaches the caller as
 * AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AwsAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private AmiService amiService;

    public void run(AccountSavepointsRequest request) throws AwsDiscoveryServiceException {
        try {
            String amiId = request.getAmi().getAmiId();

            Savepoint savepoint = DiscoveryServiceFactory.create()
                    .discoverSavepoint(
                            gr.reattach(request.getDi()),
                            request.getRegionId(),
                            amiId,
                            alerter
                    );

            // A null result means nothing was discovered; the localized message names the AMI id.
            if (savepoint == null) {
                throw new AwsDiscoveryServiceException(Lang.get("aws.services.ami.add.sp.cannot.find.savepoint", amiId));
            }

            // Set before addSavepoint so the stored savepoint carries the requested instance type.
            savepoint.setInstanceType(request.getInstanceType());

            amiService.addSavepoint(request.getAmi(), savepoint);
        } catch (Throwable t) {
            // Every Throwable is wrapped here, including the not-found exception above, which thus
            // arrives nested inside another AwsDiscoveryServiceException.
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
