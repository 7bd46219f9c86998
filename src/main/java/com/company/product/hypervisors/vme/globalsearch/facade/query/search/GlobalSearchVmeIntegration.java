/*
 * Serves global search for this hypervisor: it builds SQL search queries for protected and
 * unprotected items, and assembles detail responses for a protected item chosen by vid.
 * getProtectedItemDetail splits the vid into a type and an id. It sends VMs to getVmDetail and
 * clouds, clusters and hosts to getContainerDetail. Each of these loads the entity through the
 * generic resolver, collects the jobs that use the item as source or target, and packs the item's
 * info. Replicas are not searched: replica detail throws and the replica query list is empty.
 * Failures reach callers as GlobalSearchServiceException.
 */
package com.company.product.hypervisors.vme.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vme.globalsearch.dto.item.vm.VmInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.globalsearch.facade.query.search.protecteditem.GlobalSearchVmeProtectedItemQuery;
import com.company.product.hypervisors.vme.globalsearch.facade.query.search.unprotecteditem.GlobalSearchVmeUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({ "Duplicates", "unchecked" })
public class GlobalSearchVmeIntegration implements GlobalSearchHypervisorIntegration {
    
    @Autowired private GenericResolver gr;
    @Autowired private GlobalSearchProtectedItemService globalSearchProtectedItemService;
    @Autowired private VmeDiscoveryDao vmeDiscoveryDao;

    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        // Replica detail fails on every call, wrapped the same way as other errors, consistent
        // with the empty replica query list.
        throw new GlobalSearchServiceException(new FeatureNotSupportedException());
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // The vid's first part names the object type and the second holds the numeric id. The
            // type string is converted to VME_TYPE before dispatching.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.VME_TYPE objectType = DtoHelperService.convertTo(ApiConstants.VME_TYPE.class, pair.getOne());
            switch (objectType) {
                case VME_VM :
                    return getVmDetail(pair.getTwo());

                case VME_CLOUD :
                case VME_CLUSTER :
                case VME_HOST :
                    return getContainerDetail(pair.getTwo(), objectType);
                default :
                    // Any other type lands here, and the catch below wraps it.
                    throw new FeatureNotSupportedException();
            }
        }
        catch (Throwable t) {
            // Exceptions the private helpers already wrapped are wrapped again, so callers may
            // find one GlobalSearchServiceException nested inside another.
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        // A new query object is made per call; the class shown has no fields to share.
        return new GlobalSearchVmeProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchVmeUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        return Collections.emptyList();
    }

    @Override
    public String getSubTypeString(Object subType) {
        // No sub-type label exists for this hypervisor, so null is returned for any input.
        return null;
    }

    @Override
    public void updateSubTypeItem(ItemDto item) {}

    // ---------------------------------------------------------------------------------------------------------------
    // PRIVATE
    // ---------------------------------------------------------------------------------------------------------------
    
    private ProtectedItemDetailResponse getVmDetail(Long id) throws GlobalSearchServiceException {
        try {
            VmeVirtualMachine vm = gr.get(VmeVirtualMachine.class, id);
            
            // The vid for the job lookup is rebuilt from the loaded VM rather than taken from the
            // caller.
            List<JobItemDto>  jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            
            // The host name is null when the VM has no host; sizes come straight from the capacity
            // and allocated getters.
            VmInfoDto vmInfo = new VmInfoDto()
                    .setDatastores(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setHost(vm.getHost() == null ? null : vm.getHost().getName())
                    .setSize(vm.getCapacityKb())
                    .setAllocatedSize(vm.getAllocatedKb())
                    ;
            
            return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(vmInfo);
        }
        catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.VME_TYPE type) throws GlobalSearchServiceException {
        try {
            ContainerInfoDto containerInfo = new ContainerInfoDto();
            // Every branch that reaches the job lookup assigns vid; the default branch throws
            // before vid is used.
            String vid;
            
            switch (type) {
                case VME_CLOUD : {
                    VmeCloud cloud = gr.get(VmeCloud.class, id);
                    vid = InventoryTypeService.toVid(cloud);
                    // The parent is typed only loosely, so it is cast to Identifiable to read its
                    // name; with no parent, that field stays unset.
                    if (cloud.getParent() != null) 
                        containerInfo.setParent(((Identifiable) cloud.getParent()).getName());
                    // Children counts every descendant, not only direct ones; see
                    // countCloudDescendants.
                    containerInfo.setChildren(countCloudDescendants(cloud));
                    break;
                }
                case VME_CLUSTER : {
                    VmeCluster cluster = gr.get(VmeCluster.class, id);
                    vid = InventoryTypeService.toVid(cluster);
                    if (cluster.getParent() != null) 
                        containerInfo.setParent(((Identifiable) cluster.getParent()).getName());
                    containerInfo.setChildren(countClusterDescendants(cluster));
                    break;
                }
                case VME_HOST : {
                    VmeHost host = gr.get(VmeHost.class,  id);
                    vid = InventoryTypeService.toVid(host);
                    if (host.getParent() != null) 
                        containerInfo.setParent(((Identifiable) host.getParent()).getName());
                    // A host's children are only its VMs.
                    containerInfo.setChildren(vmeDiscoveryDao.listVmsByHost(host.getId()).size());
                    break;
                }
                default : {
                    throw new FeatureNotSupportedException();
                }
            }

            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

            return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(containerInfo);
        }
        catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    // Counts each host of the cluster plus that host's VMs; the cluster itself is not counted.
    // Example: two hosts with 3 and 0 VMs give (1+3)+(1+0)=5. It makes one DAO call for the hosts
    // and one more per host.
    private int countClusterDescendants(VmeCluster cluster) {

        int count = 0;
        
        List<VmeHost> hosts = vmeDiscoveryDao.listHostsByCluster(cluster.getId());
        for (VmeHost host : hosts) {
            count += 1 + vmeDiscoveryDao.listVmsByHost(host.getId()).size();
        }
        
        return count;
    }
    
    // Counts each cluster of the cloud plus that cluster's descendants. Example: clusters holding
    // 5 and 0 descendants give (1+5)+(1+0)=7. Only hosts reached through the listed clusters are
    // counted.
    private int countCloudDescendants(VmeCloud cloud) {
        
        int count = 0;
        
        List<VmeCluster> clusters = vmeDiscoveryDao.listClustersByCloud(cloud.getId());        
        for (VmeCluster cluster : clusters) {
            count += 1 + countClusterDescendants(cluster);
        }
        
        return count;
    }

}
