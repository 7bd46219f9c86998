/*
 * Builds navigable inventory trees for the Vme hypervisor and converts its discovery items into
 * DTOs with counts and state. The collect, search and listChildren methods each start from either
 * every discovery item or one entity found by id. They then walk the parent-to-child chain of
 * discovery item, cloud, cluster, host and VM through VmeDiscoveryDao, turning each entity into an
 * InventoryNode. The logical-unit view stops that walk at hosts, so VMs never appear in it. Public
 * entry points wrap every Throwable in InventoryCollectorException, so callers see a single
 * checked exception type.
 */
package com.company.product.hypervisors.vme.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.vme.discovery.dto.VmeDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vme.constants.VmeConstants.TYPE;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStateInfo;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory collector for Vme. It also provides listables
 * for Inventory Views
 */
@Component
public class VmeInventoryCollector extends AbstractInventoryCollector {
	/**
	 * Source of every child listing and count below: clouds, clusters, hosts, VMs, storage,
	 * networks and groups, keyed by parent id.
	 */
	@Autowired private VmeDiscoveryDao dao;
	/**
	 * Only consulted when building a discovery item DTO, to report whether that item is currently
	 * locked.
	 */
	@Autowired private LockService lockService;
	
	/**
	 * The plain view shows VMs under hosts; the LU view is the same tree with VMs left out.
	 */
	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return CollectionUtils.arl(INVENTORY_VIEW_TYPE.VME_VIRTUAL_ENVIRONMENT, 
				INVENTORY_VIEW_TYPE.VME_VIRTUAL_ENVIRONMENT_LU);
	}

	/**
	 * Types this collector can list at the top level when listChildren gets no valid id.
	 */
	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.VME_VM, TYPE.VME_HOST, 
				TYPE.VME_CLUSTER, TYPE.VME_CLOUD, TYPE.VME_MANAGER,
				TYPE.VME_GROUP);
	}
	
	/**
	 * With a root vid, only the root's children are returned, not the root node itself; a root
	 * with no children yields an empty list rather than null.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> collect(final CollectInventoryRequest request) throws InventoryCollectorException {
		try {
			// Any view type other than the LU one, including null, is treated as the full view
			// with VMs.
			final boolean luView = INVENTORY_VIEW_TYPE.VME_VIRTUAL_ENVIRONMENT_LU.equals(request.getViewType());
			final String rootVid = request.getRootNodeVid();
			if (rootVid != null) {
				final Pair<String, Long> rootInfo = InventoryTypeService.fromVid(rootVid);
				final Identifiable root = (Identifiable)InventoryUtils.get(gr, rootInfo);
				final InventoryNode rootNode = buildSubtree(root, luView);
				
				return rootNode.getChildren() != null ? 
						rootNode.getChildren() : Collections.emptyList();
			} else {
				// Get all the root nodes managed by the collector
				return collectEnvironment(luView);
			}
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}
	
	/**
	 * Matches names partially per entity type and attaches each hit under the shared context, so a
	 * cloud, cluster or host matched twice should map to one node.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			final boolean luView = INVENTORY_VIEW_TYPE.VME_VIRTUAL_ENVIRONMENT_LU.equals(request.getViewType());
				// Get the string to be searched
				final String filter = request.getFilter();
				// A null or whitespace-only filter is not a search: the whole environment is
				// returned instead.
				if (filter == null || filter.trim().isEmpty()) {
					return collectEnvironment(luView);
				}
		
				// Synthetic, nameless root that only collects the top-level result nodes; its
				// children are what the caller receives.
				final InventoryNode root = new InventoryNodeImpl()
						.setChildren(new ArrayList<>(5));
				final InventoryCollectContext context = new InventoryCollectContext(root, 
						this.inventoryNodeService);
				
				for (final VmeCloud cloud : gr.searchByPartialName(VmeCloud.class, filter)) {
					context.getOrCreateNode(cloud);
				}

				for (final VmeCluster cluster : gr.searchByPartialName(VmeCluster.class, filter)) {
					context.getOrCreateNode(cluster);
				}

				for (final VmeHost host : gr.searchByPartialName(VmeHost.class, filter)) {
					context.getOrCreateNode(host);
				}

				// VMs are searched only in the full view. Each matching VM is hung under its
				// host's node rather than standing alone, so the host appears in results even when
				// its own name did not match.
				if (!luView) {
					for (final VmeVirtualMachine vm : gr.searchByPartialName(VmeVirtualMachine.class, filter)) {
						final InventoryNode hostNode = context.getOrCreateNode(vm.getHost());
						// A host node may have been created without a child list, so one is made
						// before the first VM is added.
						if (hostNode.getChildren() == null) {
							hostNode.setChildren(new ArrayList<>(5));
						}
						hostNode.addChild(this.inventoryNodeService.create(vm));
					}
				}
				
				context.sortContainerNodes(root.getChildren());
				
				return root.getChildren() != null ? 
						root.getChildren() : Collections.emptyList();
		} catch (final Throwable t){
			throw new InventoryCollectorException(t);
		}
	}
	
	/**
	 * The type string must be an exact TYPE constant name; an unknown or null name makes valueOf
	 * throw, which is wrapped like any other failure. Example: type "VME_CLOUD" with id 4 walks
	 * cloud 4's clusters, then each cluster's hosts, then each host's VMs.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)	
	public List<InventoryNode> getVirtualMachines(final Long id ,
			final String type) throws InventoryCollectorException {
		try {
			final TYPE sourceType = TYPE.valueOf(type);
			List<VmeVirtualMachine> vms;
			switch(sourceType) {
				case VME_MANAGER:
					vms = this.dao.listVms(id);
					break;
				case VME_CLOUD:
					vms = vmsUnderCloud(id);
					break;
				case VME_CLUSTER:
					vms = vmsUnderCluster(id);
					break;
				case VME_HOST:
					vms = this.dao.listVmsByHost(id);
					break;
				case VME_VM:
					// A single VM is wrapped in a one-element list so the conversion loop below
					// treats every case alike.
					vms = CollectionUtils.arl(this.gr.get(VmeVirtualMachine.class, id));
					break;
				// Types such as storage, network or group have no VM listing here.
				default:
					throw new FeatureNotSupportedException();
			}
			
			final List<InventoryNode> result = new ArrayList<>(vms.size());
			for (final VmeVirtualMachine vm: vms) {
				result.add(this.inventoryNodeService.create(vm));
			}
			return result;
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}
	
	@Override
	protected InventoryNode listChildren(final Long id, 
			final String type,
			final Set<String> includeTypes, 
			final Set<String> excludeTypes,
			final List<String> selectedItems, 
			final List<DataFilterCriterion> additionalFilters)
		throws Exception {
		
		// An invalid id means a top-level listing: one flat root holding every entity of each
		// requested type, sorted by name. With a null includeTypes the root comes back with no
		// children.
		if (!ValidationUtils.isValidId(id)) {
			// Get all the root nodes managed by the collector
			final InventoryNode rootNode = new InventoryNodeImpl()
				.setChildren(new ArrayList<>(5));
			
			// For each requested types, add it to root
			if (includeTypes != null) {
				for (final String requestedType: includeTypes) {
					// Names that are not TYPE constants are skipped silently instead of failing
					// the whole request.
					if (parse(requestedType) == null) {
						// Unknown 
						continue;
					}
					
					final TypeInfo typeInfo = InventoryTypeService
						.getTypeInfoFromTypeName(requestedType);
					
					// The raw Collection cast lets the class-typed result be passed where
					// Identifiable items are expected.
					appendTo(rootNode, (Collection)this.gr
						.getAllSortedByName(typeInfo.getClazz()));
				}
			}
			return rootNode;
		}
		// For all other types, it can be discriminated based on parent entity
		// type from which they came
		final TYPE sourceType = TYPE.valueOf(type);
		final InventoryNode rootNode;
		switch (sourceType) {
			case VME_MANAGER:
				final VmeDiscoveryItem di = this.gr.get(VmeDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(di, new ArrayList<>(5));
				
				// Clouds
				if (canInclude(TYPE.VME_CLOUD, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listClouds(id));
				}
				break;
			case VME_CLOUD:
				final VmeCloud cloud = this.gr.get(VmeCloud.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(cloud, new ArrayList<>(5));
				// Clusters
				if (canInclude(TYPE.VME_CLUSTER, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listClustersByCloud(id));
				}
				
				// Networks
				if (canInclude(TYPE.VME_NETWORK, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listNetworksByCloud(id));
				}
				break;
			case VME_CLUSTER:
				final VmeCluster cluster = this.gr.get(VmeCluster.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(cluster, new ArrayList<>(5));
				
				// Hosts
				if (canInclude(TYPE.VME_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listHostsByCluster(id));
				}
				
				// Storage
				if (canInclude(TYPE.VME_STORAGE, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listStoragesByCluster(id));
				}
				break;
			case VME_HOST:
				final VmeHost host = this.gr.get(VmeHost.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(host, new ArrayList<>(5));
				
				// VMs
				if (canInclude(TYPE.VME_VM, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listVmsByHost(id));
				}
				
				// Storage
				if (canInclude(TYPE.VME_STORAGE, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listStoragesByHost(id));
				}
				
				// Networks
				if (canInclude(TYPE.VME_NETWORK, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.dao.listNetworksByHost(id));
				}
				
				// Groups
				if (canInclude(TYPE.VME_GROUP, includeTypes, excludeTypes)) {
					appendTo(rootNode, groupsForHost(host));
				}
				break;
			case VME_VM:
				final VmeVirtualMachine vm = this.gr.get(VmeVirtualMachine.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(vm, new ArrayList<>(5));
				
				// Disks
				if (canInclude(TYPE.VME_DISK, includeTypes, excludeTypes)) {
					// Disks and NICs come straight from the VM entity rather than from the dao.
					appendTo(rootNode, vm.getVirtualDisks());	
				}
				
				// Nics
				if (canInclude(TYPE.VME_NIC, includeTypes, excludeTypes)) {
					appendTo(rootNode, vm.getVirtualNics());					
				}
			break;
			default:
				throw new FeatureNotSupportedException();
		}
		return rootNode;
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return VmeDiscoveryItem.class;
	}
	
	@Override
	@Transactional(readOnly=true)
	public void getInventoryDetails(final InventoryDiscoveryItemDto dto) throws InventoryCollectorException {
		super.getInventoryDetails(dto);
	}
	
	/**
	 * The result is cast to whatever DTO type the caller asks for; a caller expecting anything
	 * other than VmeDiscoveryItemDto gets a ClassCastException at its own call site.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((VmeDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * The incoming DTO must be a VmeDiscoveryItemDto, or the cast fails. Connection details and
	 * cloud and cluster counts are copied before the shared fields are filled in.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final VmeDiscoveryItemDto vmeDIDto = (VmeDiscoveryItemDto)discoveryItem;
		dto.setHost(vmeDIDto.getHost())
			.setUsername(vmeDIDto.getUsername())
			.setPort(vmeDIDto.getPort())
			.setProxyTransporterVid(vmeDIDto.getProxyTransporterVid())
			.setCloudCount(vmeDIDto.getCloudCount())
			.setClusterCount(vmeDIDto.getClusterCount());
		convertCommonData(vmeDIDto, dto);
	}
	
	/**
	 * The state info is read without a null check, so the item must carry one. Each count is the
	 * size of a full list fetched from the dao, and the VM template count is always 0.
	 */
	private VmeDiscoveryItemDto toDto(final VmeDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final VmeStateInfo si = di.getStateInfo();
		VmeDiscoveryItemDto dto = (VmeDiscoveryItemDto) new VmeDiscoveryItemDto()
			.setVid(InventoryTypeService.toVid(di))
			.setName(di.getName())
			.setState(DtoHelperService.convertTo(STATE.class, di.getState()))
			.setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, si.getStatus()))
			.setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
			.setPreventModification(di.getPreventModification())
			.setLocked(locked)
			.setConfirmToProceed(di.getConfirmToProceed())
			.setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
			.setWasEdited(si.getChangeStatus().changeIsPending())
			.setProgress(si.getProgress());
		
		dto.setHost(di.getHost())
			.setUsername(di.getUsername())
			.setPort(di.getPort())
			.setProxyTransporterVid(di.getProxyTransporterVid());
		final List<VmeHost> hosts = this.dao.listHosts(di.getId());
		final List<VmeCloud> clouds = this.dao.listClouds(di.getId());
		
		// Only the size is needed, so the cluster list itself is not kept.
		final int clusterCount = this.dao.listClusters(di.getId()).size();
		
		final Identifiable target = di;  
		dto.setVmCount(this.dao.listVms(di.getId()).size())
			.setHostCount(hosts.size())
			.setSubType(di.getType().name())
			.setTargetVid(InventoryTypeService.toVid(target))
			.setVmTemplateCount(0);
		dto.setCloudCount(clouds.size())
			.setClusterCount(clusterCount);
		final Alert alert = si.getAlert();
		// Alert code, title and description stay unset when the state info has no alert.
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}
	
	// 1. Common utility methods
	
	/**
	 * @param luView is logical unit view, which excludes VMs
	 * @return all inventory nodes sorted by name managed by the collector
	 */
	private List<InventoryNode> collectEnvironment(final boolean luView) throws Exception {
		final List<InventoryNode> result = new ArrayList<>();
		for (final VmeDiscoveryItem di: this.gr.getAllSortedByName(VmeDiscoveryItem.class)) {
			result.add(buildSubtree(di, luView));
		}
		return result;
	}
	
	/**
	 * Build subtree with specified root
	 * @param entity root
	 * @param luView if this is logical unit view
	 * @return inventory node
	 * @throws Exception for any thrown exceptions
	 */
	private InventoryNode buildSubtree(final Identifiable entity, final boolean luView) throws Exception {
		// Every node, even one whose type gets no children below, starts with an empty child list.
		// Callers such as collect can therefore read getChildren without a null check on this
		// path.
		final InventoryNode node = this.inventoryNodeService
			.createWithChildren(entity, new ArrayList<>(5));
		
		if (entity instanceof VmeDiscoveryItem) {
			for (final VmeCloud cloud: this.dao.listClouds(entity.getId())) {
				node.addChild(buildSubtree(cloud, luView));
			}
		} else if (entity instanceof VmeCloud) {
			for (final VmeCluster cluster: this.dao.listClustersByCloud(entity.getId())) {
				node.addChild(buildSubtree(cluster, luView));
			}
		} else if (entity instanceof VmeCluster) {
			for (final VmeHost host: this.dao.listHostsByCluster(entity.getId())) {
				node.addChild(buildSubtree(host, luView));
			}
		} else if (entity instanceof VmeHost && !luView) {
			for (final VmeVirtualMachine vm: this.dao.listVmsByHost(entity.getId())) {
				node.addChild(this.inventoryNodeService.create(vm));
			}
		}
		
		return node;
	}
	
	/**
	 * Return List of VirtualMachine from cloud exclusive
	 *
	 * @param cloudId Cloud id
	 * @return List of VirtualMachine
	 */
	private List<VmeVirtualMachine> vmsUnderCloud(final Long cloudId) {
		final List<VmeVirtualMachine> vms = new ArrayList<>();
		for (final VmeCluster cluster: this.dao.listClustersByCloud(cloudId)) {
			vms.addAll(vmsUnderCluster(cluster.getId()));
		}
		return vms;
	}
	
	/**
	 * Return List of VirtualMachine from cluster exclusive
	 * @param clusterId cluster id
	 * @return List of VirtualMachine
	 */
	private List<VmeVirtualMachine> vmsUnderCluster(final Long clusterId) {
		final List<VmeVirtualMachine> vms = new ArrayList<>();
		for (final VmeHost host: this.dao.listHostsByCluster(clusterId)) {
			vms.addAll(this.dao.listVmsByHost(host.getId()));
		}
		return vms;
	}
	
	/**
	 * Expects the host to have a discovery item. A host with no cluster, or whose cluster has no
	 * cloud, gets every group of that discovery item unfiltered.
	 */
	private List<VmeGroup> groupsForHost(final VmeHost host) {
		final VmeCloud hostCloud = host.getCluster() != null ? host.getCluster().getCloud() : null;
		final List<VmeGroup> all = this.dao.listGroups(host.getDiscoveryItem().getId());
		if (hostCloud == null) {
			return all;
		}
		
		final List<VmeGroup> result = new ArrayList<>(all.size());
		for (final VmeGroup group: all) {
			final Set<VmeCloud> clouds = group.getClouds();
			// Groups with no clouds apply everywhere and are kept. Otherwise a group is kept only
			// if one of its clouds has the host's cloud id. Example: with host cloud 7, a group
			// with clouds {3, 7} is kept, {3} is skipped and {} is kept.
			if (clouds != null && !clouds.isEmpty() && !clouds.stream()
				.anyMatch(c -> c.getId().equals(hostCloud.getId()))) {
				// This group doesn't have this host's cloud 
				continue;
			}
			result.add(group);
		}
		return result;
	}
	
	/**
	 * Add list of nodes to existing node
	 * @param node node
	 * @param items items
	 * @throws InventoryNodeFactoryException
	 */
	protected void appendTo(final InventoryNode node, 
			 final Collection<? extends Identifiable> items)
		throws InventoryNodeFactoryException {
		
		// A null collection adds nothing; otherwise items are added in their given order, one node
		// each.
		if (items != null) {
			for (final Identifiable item: items) {
				node.addChild(this.inventoryNodeService.create(item));
			}
		}
	}
	
	/**
	 * Parse type
	 * @param typeName type name
	 * @return Parsed type name if it is known, else null
	 */
	private static TYPE parse(final String typeName) {
		try {
			return TYPE.valueOf(typeName);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}
}
