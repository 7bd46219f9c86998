/*
 * Reads subnet records through the shared GenericResolver and creates the product's own VPC and
 * subnet. Lookups go by VPC, a list of VPCs, uuid, or subnet id within a VPC.
 * getProductCreatedByRegion walks from the region to its product-created VPC and then to that
 * VPC's product-created subnet, and requires both to be in NORMAL condition. createProductSubnet
 * has AwsEc2Cloud create the network, discovers the new VPC and subnet by their ids, links the
 * subnet to the saved VPC and saves both. All failures surface as SubnetServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SubnetService {
    @Autowired
    private GenericResolver gr;

    /**
     * Discovery alerter, handed to each discovery call in createProductSubnet.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    public List<Subnet> getByVpc(Vpc vpc) throws SubnetServiceException {
        try {
            return gr.getMultipleByAttribute(Subnet.class,
                                             null,
                                             "vpc",
                                             vpc);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * Passes the whole list as the "vpc" attribute value; how a list value is matched is left to
     * the resolver.
     */
    public List<Subnet> getByVpc(List<Vpc> vpcList) throws SubnetServiceException {
        try {
            return gr.getMultipleByAttribute(Subnet.class,
                                             null,
                                             "vpc",
                                             vpcList);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * Two-step lookup: region to VPC, then VPC to subnet, with createdByProduct true and condition
     * NORMAL required at both steps.
     */
    public Subnet getProductCreatedByRegion(Region region) throws SubnetServiceException {
        try {
            Subnet nakivoCreatedSubnet = null;
            Vpc nakivoCreatedVpc = gr.getSingleByAttribute(Vpc.class,
                                                           null,
                                                           "region",
                                                           region,
                                                           "createdByProduct",
                                                           true,
                                                           "condition",
                                                           Hierarchical.CONDITION.NORMAL);
            // With no matching VPC the subnet query is skipped and null is returned; null also
            // comes back when the VPC exists but has no matching subnet.
            if (nakivoCreatedVpc != null) {
                nakivoCreatedSubnet = gr.getSingleByAttribute(Subnet.class,
                                                              null,
                                                              "vpc",
                                                              nakivoCreatedVpc,
                                                              "createdByProduct",
                                                              true,
                                                              "condition",
                                                              Hierarchical.CONDITION.NORMAL);
            }
            return nakivoCreatedSubnet;
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    public Subnet getByUuid(String uuid) throws SubnetServiceException {
        try {
            return gr.getByUuid(Subnet.class,
                                uuid);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * The subnet id is matched inside the given VPC, so the same id under another VPC is not
     * returned.
     */
    public Subnet getBySubnetIdAndVpc(String subnetId, Vpc vpc) throws SubnetServiceException {
        try {
            return gr.getSingleByAttribute(Subnet.class,
                                           null,
                                           "vpc",
                                           vpc,
                                           "subnetId",
                                           subnetId);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    public Subnet createProductSubnet(AwsDiscoveryItem di, Region region, AwsEc2Cloud awsEc2Cloud) throws SubnetServiceException {
        try {
            // The pair's first element is read as the new VPC id and its second as the new subnet
            // id.
            Pair<String, String> result = awsEc2Cloud.createProductNetwork();
            String vpcId = result.getOne();
            String subnetId = result.getTwo();

            // The VPC is looked up in AWS again by id to build a full entity; each call creates a
            // new discovery service and stamps it with the current time.
            Vpc productVpc = DiscoveryServiceFactory.create().discoverVpc(di,
                                                                          region.getUuid(),
                                                                          vpcId,
                                                                          DatetimeUtils.getCurrentDatetime(),
                                                                          alerter);
            // A missing VPC stops the method before anything is saved; the thrown exception is
            // wrapped by the catch like any other failure.
            if (productVpc == null) {
                throw new FeatureNotSupportedException("Vpc does not exist");
            }
            // The region is set explicitly so the saved VPC is tied to the region object the
            // caller passed in.
            productVpc.setRegion(region);
            // The VPC is saved first and reassigned to the returned instance so the subnet links
            // to the persisted VPC.
            productVpc = gr.save(productVpc);

            Subnet productSubnet = DiscoveryServiceFactory.create().discoverSubnet(di,
                                                                                   region.getUuid(),
                                                                                   subnetId,
                                                                                   DatetimeUtils.getCurrentDatetime(),
                                                                                   alerter);
            // As with the VPC, a failed subnet discovery aborts the method, but by this point the
            // VPC has already been saved.
            if (productSubnet == null) {
                throw new FeatureNotSupportedException("Subnet does not exist");
            }
            // The subnet is linked to the saved VPC instance, whose region was set above, before
            // its own save.
            productSubnet.setVpc(productVpc);
            return gr.save(productSubnet);
        } catch (Throwable t) {
            // Resource creation, discovery and save failures all reach the caller as
            // SubnetServiceException with the original as cause.
            throw new SubnetServiceException(t);
        }
    }
}
