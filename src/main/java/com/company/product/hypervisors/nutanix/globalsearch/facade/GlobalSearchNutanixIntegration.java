/*
 * Supplies the Nutanix side of global search. It builds detail views for replicas and protected
 * items, and the SQL query lists for protected, unprotected and replica searches. Detail lookups
 * load entities by id through gr and pair their summary data with the jobs that use the item as
 * source or target, taken from the shared replica or protected-item service. A protected-item vid
 * is split into a type and an id. The type chooses between the VM view and the container view, and
 * the container view supports clusters only. Detail methods wrap failures in
 * GlobalSearchServiceException, and the subtype hooks do nothing Nutanix-specific.
 */
package com.company.product.hypervisors.nutanix.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nutanix.globalsearch.dto.replica.ReplicaNutanixInfoDto;
import com.company.product.api.hypervisors.nutanix.globalsearch.dto.vm.VmInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.protecteditem.GlobalSearchNutanixProtectedItemQuery;
import com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.replica.GlobalSearchNutanixReplicaQuery;
import com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.unprotecteditem.GlobalSearchNutanixUnprotectedItemQuery;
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

@Service
public class GlobalSearchNutanixIntegration implements GlobalSearchHypervisorIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Autowired
    private ClusterService clusterService;

    /**
     * Builds the replica view from the VM loaded by id. The job count is the size of the same job
     * list returned alongside it, so the two always agree.
     */
    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, id);
            List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            // lastSp may be null, in which case the last-created date is left null instead of
            // being read.
            Savepoint lastSp = vm.getLastSavepoint();
            ReplicaInfoDto replicaInfo = new ReplicaNutanixInfoDto()
                    .setName(vm.getName())
                    .setCluster(vm.getCluster().getName())
                    .setStorages(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setSize(vm.getCapacityKb())
                    .setSavePointCount(vm.getSavepoints().size())
                    .setLastCreatedSavePoint(lastSp != null ? lastSp.getCreated() : null)
                    .setJobCount(jobs.size())
                    .setPoweredOn(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON);
            return new ReplicaDetailResponse()
                    .setJobs(jobs)
                    .setReplicaInfo(replicaInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // The vid yields a type string and a numeric id. The type string is converted to a
            // NUTANIX_TYPE constant that picks the detail builder.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.NUTANIX_TYPE nutanixType = DtoHelperService.convertTo(ApiConstants.NUTANIX_TYPE.class, pair.getOne());
            switch (nutanixType) {
                case NUTANIX_VM:
                    return getNutanixVmDetail(pair.getTwo());
                // Every non-VM type lands here; getContainerDetail itself rejects anything that is
                // not a cluster.
                default:
                    // container
                    return getContainerDetail(pair.getTwo(), nutanixType);
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Each query builder is created fresh per call and returns its SQL strings for the given
     * search text.
     */
    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        return new GlobalSearchNutanixProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchNutanixUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        return new GlobalSearchNutanixReplicaQuery().buildSqlQueries(searchText);
    }

    /**
     * No subtype label is produced; every subType maps to null.
     */
    @Override
    public String getSubTypeString(Object subType) {
        return null;
    }

    /**
     * Leaves the item unchanged.
     */
    @Override
    public void updateSubTypeItem(ItemDto item) {

    }

    /**
     * Uses the same VM lookup as the replica view, but takes jobs from the protected-item service
     * and fills a smaller DTO without savepoint or power data.
     */
    private ProtectedItemDetailResponse getNutanixVmDetail(Long id) throws GlobalSearchServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, id);
            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            VmInfoDto vmInfo = new VmInfoDto()
                    .setStorages(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setCluster(vm.getCluster().getName())
                    .setSize(vm.getCapacityKb());
            return new ProtectedItemDetailResponse()
                    .setJobs(jobs)
                    .setItemInfo(vmInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Only NUTANIX_CLUSTER is handled. Any other type throws FeatureNotSupportedException, which
     * the catch turns into GlobalSearchServiceException.
     */
    private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.NUTANIX_TYPE nutanixType) throws GlobalSearchServiceException {
        try {
            ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
            ContainerInfoDto containerInfo = new ContainerInfoDto();
            switch (nutanixType) {
                case NUTANIX_CLUSTER:
                    NutanixCluster nutanixCluster = gr.get(NutanixCluster.class, id);
                    // The vid is computed once and later used for the job lookup.
                    String vid = InventoryTypeService.toVid(nutanixCluster);
                    // A cluster without a parent leaves the parent name unset. When a parent
                    // exists, it is cast to Identifiable only to read its name.
                    if (nutanixCluster.getParent() != null) {
                        containerInfo.setParent(((Identifiable) nutanixCluster.getParent()).getName());
                    }
                    // The child figure is whatever clusterService.countDescendants returns for
                    // this cluster.
                    containerInfo.setChildren(clusterService.countDescendants(nutanixCluster));
                    List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
                    return detailResponse.setJobs(jobs).setItemInfo(containerInfo);
                default:
                    throw new FeatureNotSupportedException();
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

}
