/*
 * Answers global-search requests for VMware items. The query builders delegate to per-kind query
 * classes that produce lists of SQL strings from the search text. The detail methods load an
 * entity by id through the resolver and turn it into a vid. They then fetch the jobs that use that
 * vid as source or target and pair those jobs with an info DTO. getProtectedItemDetail decodes a
 * vid into a type and id, sending VMs to getVmDetail and every other type to getContainerDetail.
 * Any Throwable raised in a detail path is rethrown wrapped in GlobalSearchServiceException.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade;

import com.company.product.api.constants.ApiConstants.VMWARE_TYPE;
import com.company.product.api.hypervisors.vmware.globalsearch.dto.item.vm.VmInfoDto;
import com.company.product.api.hypervisors.vmware.globalsearch.dto.replica.ReplicaVmwareInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.VM_TYPE;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.protecteditem.GlobalSearchVmwareProtectedItemQuery;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.replica.GlobalSearchVmwareReplicaQuery;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.unprotecteditem.GlobalSearchVmwareUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Global search integration for VMware inventory items.
 */
@Service
public class GlobalSearchVmwareIntegration implements GlobalSearchHypervisorIntegration {
	/**
	 * Resolver used for every entity load in this class.
	 */
	@Autowired
	private GenericResolver gr;
	@Autowired
	private GlobalSearchReplicaService globalSearchReplicaService;
	@Autowired
	private GlobalSearchProtectedItemService globalSearchProtectedItemService;
	/**
	 * The six inventory services below are used only for countDescendants in getContainerDetail,
	 * one per container type.
	 */
	@Autowired
	private ClusterService clusterService; 
	@Autowired
	private VirtualCenterService virtualCenterService; 
	@Autowired 
	private DatacenterService datacenterService; 
	@Autowired
	private ResourcePoolService resourcePoolService; 
	@Autowired
	private FolderService folderService; 
	@Autowired
	private EsxHostService esxHostService; 

	@Override
	public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
    	try {
			VirtualMachine vm = gr.get(VirtualMachine.class, id);
			// The vid, not the numeric id, is the key used to look up the jobs.
			String vid = InventoryTypeService.toVid(vm);
			List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(vid);
			// The last savepoint may be null, in which case the last-created date is left null.
			Savepoint lastSp = vm.getLastSavepoint();
			ReplicaVmwareInfoDto replicaInfo = new ReplicaVmwareInfoDto()
				.setName(vm.getName()) 
				.setHost(vm.getHost().getName())
				.setDatastores(vm.getStorages())
				.setNetworks(vm.getNetworks())
				.setSize(vm.getCapacityKb())
				.setAllocatedSize(vm.getAllocatedKb())
				.setSavePointCount(vm.getSavepoints().size())
				.setLastCreatedSavePoint(lastSp != null ? lastSp.getCreated() : null)
				.setJobCount(jobs.size())
				.setPoweredOn(vm.isPoweredOn())
				.setIsRealtimeReplicationReplica(vm.isRealtimeReplicationReplica())
				;
			// The flag is checked for null before unboxing; for realtime replicas the size set
			// above is overwritten with the realtime capacity, and journal size and RPO are added.
			if (vm.isRealtimeReplicationReplica() != null && vm.isRealtimeReplicationReplica()) {
				replicaInfo
					.setJournalSize(vm.getJournalSize())
					.setRpo(vm.getRpo())
					.setSize(vm.getRealtimeReplicationCapacityKb())
					;
			}
			return new ReplicaDetailResponse()
				.setJobs(jobs)
				.setReplicaInfo(replicaInfo);
		} catch (Throwable t) {
			// Catching Throwable means errors as well as exceptions reach the caller only as
			// GlobalSearchServiceException.
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
    	try {
			// The vid is split into a type string (pair one) and a numeric id (pair two); the type
			// string is converted to VMWARE_TYPE.
			Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
			VMWARE_TYPE vmwareType = DtoHelperService.convertTo(VMWARE_TYPE.class, pair.getOne());
			// If the conversion yields null, switching on it throws NullPointerException, which
			// the catch below wraps.
			switch (vmwareType) {
			case VM:
				return getVmDetail(pair.getTwo());
			// Every non-VM type is sent to getContainerDetail, which rejects any type it has no
			// case for.
			default: 
				return getContainerDetail(pair.getTwo(), vmwareType);
			}
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	public List<String> buildProtectedItemQuery(String searchText) {
		// A new query object is built on each call; the three builders share this pattern.
		return new GlobalSearchVmwareProtectedItemQuery().buildSqlQueries(searchText);
	}
	
	@Override
	public List<String> buildUnprotectedItemQuery(String searchText) {
		return new GlobalSearchVmwareUnprotectedItemQuery().buildSqlQueries(searchText);
	}
	
	@Override
	public List<String> buildReplicaQuery(String searchText) {
		return new GlobalSearchVmwareReplicaQuery().buildSqlQueries(searchText);
	}	
	
	@Override
	public String getSubTypeString(Object subType) {
		// Returns null for every input, so no subtype label is produced here.
		return null;			
	}
	

	
	/**
	 * Unlike getReplicaDetail, this fills only storage, network, host and size data, without
	 * savepoint, power or replication fields.
	 */
	private ProtectedItemDetailResponse getVmDetail(Long id) throws GlobalSearchServiceException {
    	try {
			VirtualMachine vm = gr.get(VirtualMachine.class, id);
			String vid = InventoryTypeService.toVid(vm);
			List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
			VmInfoDto vmInfo = new VmInfoDto()
				.setDatastores(vm.getStorages())
				.setNetworks(vm.getNetworks())
				.setHost(vm.getHost().getName())
				.setSize(vm.getCapacityKb())
				.setAllocatedSize(vm.getAllocatedKb());
			return new ProtectedItemDetailResponse()
				.setJobs(jobs)
				.setItemInfo(vmInfo);
		} catch (Throwable t) {
			// When called from getProtectedItemDetail, this exception is caught again there and
			// wrapped a second time.
			throw new GlobalSearchServiceException(t);
		}
	}

	private ProtectedItemDetailResponse getContainerDetail(Long id, VMWARE_TYPE vmwareType) throws GlobalSearchServiceException {
    	try {
    		ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
			ContainerInfoDto containerInfo = new ContainerInfoDto();
			// Every case assigns vid and the default case throws, so vid is always set before the
			// job lookup after the switch.
			String vid;
			switch (vmwareType) {
			case VMWARE_DATACENTER: {
				Datacenter dc  = gr.get(Datacenter.class, id);
				vid = InventoryTypeService.toVid(dc);
				// The parent name is set only when a parent exists; the parent is cast to
				// Identifiable to read its name.
				if (dc.getParent() != null) {
					containerInfo.setParent(((Identifiable) dc.getParent()).getName());
				}
				// The children count comes from the service matching the entity type; the same
				// steps repeat for each case below.
				containerInfo.setChildren(datacenterService.countDescendants(dc));
				break;
			}
			case VMWARE_CLUSTER: {
				Cluster c = gr.get(Cluster.class, id);
				vid = InventoryTypeService.toVid(c);
				if (c.getParent() != null) {
					containerInfo.setParent(((Identifiable) c.getParent()).getName());
				}
				containerInfo.setChildren(clusterService.countDescendants(c));
				break;
			}
			case VMWARE_FOLDER: {
				Folder f = gr.get(Folder.class, id);
				vid = InventoryTypeService.toVid(f);
				if (f.getParent() != null) {
					containerInfo.setParent(((Identifiable) f.getParent()).getName());
				}
				containerInfo.setChildren(folderService.countDescendants(f));
				break;
			}
			case VMWARE_RESOURCE_POOL: {
				ResourcePool rp = gr.get(ResourcePool.class, id);
				vid = InventoryTypeService.toVid(rp);
				if (rp.getParent() != null) {
					containerInfo.setParent(((Identifiable) rp.getParent()).getName());
				}
				containerInfo.setChildren(resourcePoolService.countDescendants(rp));
				break;
			}
			case VMWARE_VC: {
				VirtualCenter vc = gr.get(VirtualCenter.class, id);
				vid = InventoryTypeService.toVid(vc);
				if (vc.getParent() != null) {
					containerInfo.setParent(((Identifiable) vc.getParent()).getName());
				}
				containerInfo.setChildren(virtualCenterService.countDescendants(vc));
				break;
			}
			case VMWARE_ESX: {
				EsxHost esxh = gr.get(EsxHost.class, id);
				vid = InventoryTypeService.toVid(esxh);
				if (esxh.getParent() != null) {
					containerInfo.setParent(((Identifiable) esxh.getParent()).getName());
				}
				containerInfo.setChildren(esxHostService.countDescendants(esxh));
				break;
			}
			// Types with no case here are rejected with FeatureNotSupportedException, which
			// reaches the caller wrapped.
			default: throw new FeatureNotSupportedException(); 
			}
			// Jobs are fetched once after the switch, using the vid chosen by whichever case ran.
			List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
			return detailResponse
				.setJobs(jobs)
				.setItemInfo(containerInfo);
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}
	
	@Override
	public void updateSubTypeItem(ItemDto item) {
		// The item id is looked up as a VirtualMachine; nothing here wraps exceptions, unlike the
		// detail methods.
		VirtualMachine vm = gr.get(VirtualMachine.class, item.getId());
		// Only templates are relabelled; a null result or a non-template VM leaves the item's
		// subtype unchanged.
		if (vm != null && vm.isVmTemplate()) {
			item.setSubType(VM_TYPE.TEMPLATE.toString());
		}
	}
}
