/*
 * Supplies the AWS answers for global search: detail views for a replica (an AMI looked up by
 * numeric id) and for a protected item (addressed by a vid string), plus lists of SQL queries from
 * three query builders. Each detail path loads an inventory object through the resolver and turns
 * it into a vid with InventoryTypeService. It then asks the replica or protected-item search
 * service for jobs that use that vid as source or target, and packs those jobs with an info DTO
 * into the response. Protected item detail decodes the vid first, then picks an EC2 instance path
 * or a container path that handles only regions. Any failure is rethrown as
 * GlobalSearchServiceException.
 */
package com.company.product.hypervisors.aws.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.globalsearch.dto.item.instance.InstanceInfoDto;
import com.company.product.api.hypervisors.aws.globalsearch.dto.replica.ReplicaAwsInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.globalsearch.facade.query.search.protecteditem.GlobalSearchAwsProtectedItemQuery;
import com.company.product.hypervisors.aws.globalsearch.facade.query.search.replica.GlobalSearchAwsReplicaQuery;
import com.company.product.hypervisors.aws.globalsearch.facade.query.search.unprotecteditem.GlobalSearchAwsUnProtectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The AWS integration with GlobalSearch service
 *
 */
@Service
public class GlobalSearchAwsIntegration implements GlobalSearchHypervisorIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    @Autowired
    private RegionService regionService;

    @Override
    public ReplicaDetailResponse getReplicaDetail(final Long id) throws GlobalSearchServiceException {
        try {
            // The AMI is loaded first because both the vid used for the job lookup and every
            // replica info field come from it.
            final Ami ami = gr.get(Ami.class, id);
            final String vid = InventoryTypeService.toVid(ami);

            // get the jobs using the replica vid as either source or target
            final List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(vid);

            // get replica info
            final Savepoint lastSp = ami.getLastSavepoint();
            // The job count is the size of the list just fetched, so it always matches the jobs in
            // the response. The last created time stays null when the AMI has no last savepoint,
            // and powered-on is true only for POWER_STATE.ON.
            final ReplicaInfoDto replicaInfo = new ReplicaAwsInfoDto().setName(ami.getName())
                    .setRegion(ami.getRegion().getName()).setSavePointCount(ami.getSavepoints().size())
                    .setLastCreatedSavePoint(lastSp != null ? lastSp.getCreated() : null).setJobCount(jobs.size())
                    .setPoweredOn(ami.getPowerState() == VmSummaryProvider.POWER_STATE.ON);

            return new ReplicaDetailResponse().setJobs(jobs).setReplicaInfo(replicaInfo);

        } catch (Throwable t) {
            // Every Throwable, including runtime exceptions and Errors, is wrapped, so callers
            // only ever deal with this one checked exception.
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(final String vid) throws GlobalSearchServiceException {
        try {
            // The vid splits into a type string (getOne) and a numeric id (getTwo); the type
            // string is converted to the AWS_TYPE enum that drives the switch.
            final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);

            final ApiConstants.AWS_TYPE awsType = DtoHelperService.convertTo(ApiConstants.AWS_TYPE.class,
                    pair.getOne());

            // An EC2 instance gets instance details. Every other type goes to the container path,
            // which accepts only regions and otherwise throws FeatureNotSupportedException. That
            // exception arrives here already wrapped and is wrapped again.
            switch (awsType) {
                case AWS_EC2INSTANCE:
                    return getInstanceDetail(pair.getTwo());

                default:
                    return getContainerDetail(pair.getTwo(), awsType);
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * A new query builder is created on each call, and its list of SQL strings for the search text
     * is returned unchanged; the two methods below follow the same pattern.
     */
    @Override
    public List<String> buildProtectedItemQuery(final String searchText) {
        return new GlobalSearchAwsProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(final String searchText) {
        return new GlobalSearchAwsUnProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(final String searchText) {
        return new GlobalSearchAwsReplicaQuery().buildSqlQueries(searchText);
    }

    /**
     * AWS items need no subtype-specific change, so the item is returned to the caller untouched.
     */
    @Override
    public void updateSubTypeItem(final ItemDto item) {
        // nothing to do here
    }

    @Override
    public String getSubTypeString(final Object subType) {
        // AWS supplies no subtype label for any subtype value.
        return null;
    }

    private ProtectedItemDetailResponse getInstanceDetail(final Long id) throws GlobalSearchServiceException {
        try {
            final Ec2Instance instance = gr.get(Ec2Instance.class, id);
            // The same vid serves the job lookup and the account-name lookup in the discovery
            // service. Region comes from the instance, and size is set from its capacity in KB.
            final String vid = InventoryTypeService.toVid(instance);

            // get the jobs using the protected item vid as either source or target
            final List<JobItemDto> jobs =
                    globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

            // get instance info
            final InstanceInfoDto instanceInfo = new InstanceInfoDto().setAccount(
                    awsDiscoveryService.getAwsAccountName(vid)).setRegion(instance.getRegion().getName())
                    .setType(instance.getInstanceType()).setSize(instance.getCapacityKb());

            return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(instanceInfo);

        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private ProtectedItemDetailResponse getContainerDetail(final Long id,
                                                           final ApiConstants.AWS_TYPE awsType)
                                                           throws GlobalSearchServiceException {
        try {
            final ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
            final ContainerInfoDto containerInfo = new ContainerInfoDto();

            switch (awsType) {

                case AWS_REGION:
                    // we have a region selected
                    final Region region = gr.get(Region.class, id);
                    // The region's vid is the key for the job lookup below.
                    final String vid = InventoryTypeService.toVid(region);
                    // A region without a parent leaves the parent name unset. Otherwise the parent
                    // is cast to Identifiable only to read its name.
                    if (region.getParent() != null) {
                        containerInfo.setParent(((Identifiable) region.getParent()).getName());
                    }

                    // The children value is the descendant count computed by the region service,
                    // not a count of direct children.
                    containerInfo.setChildren(regionService.countDescendants(region));

                    // get the jobs using the protected item vid as either source or target
                    final List<JobItemDto> jobs =
                            globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

                    return detailResponse.setJobs(jobs).setItemInfo(containerInfo);

                default:
                    // Any container type other than a region is rejected here and reaches the
                    // caller as GlobalSearchServiceException.
                    throw new FeatureNotSupportedException();
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
