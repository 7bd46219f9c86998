package com.company.product.hypervisors.proxmox.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants.TYPE;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory collector for Proxmox. The tree runs discovery item, cluster (when the item is a
 * cluster), host, virtual machine; a standalone host hangs directly under its discovery item.
 * It also provides listables for Inventory Views.
 */
@Component
public class ProxmoxInventoryCollector extends AbstractInventoryCollector {
	@Autowired private HostService hostService;
	@Autowired private VirtualMachineService virtualMachineService;
	@Autowired private StorageService storageService;
	@Autowired private NetworkService networkService;
	@Autowired private PoolService poolService;
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return CollectionUtils.arl(INVENTORY_VIEW_TYPE.PROXMOX_VIRTUAL_ENVIRONMENT);
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.PROXMOX_VM, TYPE.PROXMOX_HOST,
				TYPE.PROXMOX_CLUSTER, TYPE.PROXMOX_DISCOVERY_ITEM, TYPE.PROXMOX_POOL,
				TYPE.PROXMOX_STORAGE, TYPE.PROXMOX_NETWORK);
	}

	/**
	 * With a root vid, only the children of that entity's subtree are returned, not the entity
	 * itself. Without one, every discovery item is returned as a full tree.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> collect(final CollectInventoryRequest request) throws InventoryCollectorException {
		try {
			final String rootVid = request.getRootNodeVid();
			if (rootVid != null) {
				final Pair<String, Long> rootInfo = InventoryTypeService.fromVid(rootVid);
				final Identifiable root = (Identifiable)InventoryUtils.get(gr, rootInfo);
				final InventoryNode rootNode = buildSubtree(root);
				return rootNode.getChildren() != null ?
						rootNode.getChildren() : Collections.emptyList();
			} else {
				return collectEnvironment();
			}
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * A blank filter behaves like an unrooted collect. Otherwise each matching cluster, host and
	 * VM is placed under its real ancestors; ancestors shared by several matches appear once.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			final String filter = request.getFilter();
			if (filter == null || filter.trim().isEmpty()) {
				return collectEnvironment();
			}

			final InventoryNode root = new InventoryNodeImpl()
					.setChildren(new ArrayList<>(5));
			final Map<String, InventoryNode> index = new HashMap<>();

			for (final ProxmoxDiscoveryItem di : gr.searchByPartialName(ProxmoxDiscoveryItem.class, filter)) {
				getOrCreateNode(di, root, index);
			}
			for (final ProxmoxCluster cluster : gr.searchByPartialName(ProxmoxCluster.class, filter)) {
				getOrCreateNode(cluster, root, index);
			}
			for (final ProxmoxHost host : gr.searchByPartialName(ProxmoxHost.class, filter)) {
				getOrCreateNode(host, root, index);
			}
			for (final VirtualMachine vm : gr.searchByPartialName(VirtualMachine.class, filter)) {
				getOrCreateNode(vm, root, index);
			}

			sortContainerNodes(root.getChildren());
			return root.getChildren() != null ?
					root.getChildren() : Collections.emptyList();
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<InventoryNode> getVirtualMachines(final Long id,
			final String type) throws InventoryCollectorException {
		try {
			final TYPE sourceType = TYPE.valueOf(type);
			final List<VirtualMachine> vms;
			switch (sourceType) {
				case PROXMOX_DISCOVERY_ITEM:
					vms = vmsUnderDiscoveryItem(this.gr.get(ProxmoxDiscoveryItem.class, id));
					break;
				case PROXMOX_CLUSTER:
					vms = this.virtualMachineService.getAllVmByCluster(this.gr.get(ProxmoxCluster.class, id));
					break;
				case PROXMOX_HOST:
					vms = this.virtualMachineService.getByHost(this.gr.get(ProxmoxHost.class, id));
					break;
				case PROXMOX_VM:
					vms = CollectionUtils.arl(this.gr.get(VirtualMachine.class, id));
					break;
				default:
					throw new FeatureNotSupportedException();
			}

			final List<InventoryNode> result = new ArrayList<>(vms.size());
			for (final VirtualMachine vm : vms) {
				result.add(this.inventoryNodeService.create(vm));
			}
			return result;
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * With an invalid id, includeTypes drives a top-level listing. Otherwise type names the parent
	 * entity, and its direct children are appended as canInclude allows.
	 */
	@Override
	protected InventoryNode listChildren(final Long id,
			final String type,
			final Set<String> includeTypes,
			final Set<String> excludeTypes,
			final List<String> selectedItems,
			final List<DataFilterCriterion> additionalFilters)
		throws Exception {

		if (!ValidationUtils.isValidId(id)) {
			final InventoryNode rootNode = new InventoryNodeImpl()
				.setChildren(new ArrayList<>(5));
			if (includeTypes != null) {
				for (final String requestedType : includeTypes) {
					if (parse(requestedType) == null) {
						continue;
					}
					final TypeInfo typeInfo = InventoryTypeService
						.getTypeInfoFromTypeName(requestedType);
					if (typeInfo == null || typeInfo.getClazz() == null) {
						continue;
					}
					appendTo(rootNode, (Collection)this.gr
						.getAllSortedByName(typeInfo.getClazz()));
				}
			}
			return rootNode;
		}

		final TYPE sourceType = TYPE.valueOf(type);
		final InventoryNode rootNode;
		switch (sourceType) {
			case PROXMOX_DISCOVERY_ITEM:
				final ProxmoxDiscoveryItem di = this.gr.get(ProxmoxDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(di, new ArrayList<>(5));
				if (canInclude(TYPE.PROXMOX_CLUSTER, includeTypes, excludeTypes)) {
					appendTo(rootNode, clustersOf(di));
				}
				if (canInclude(TYPE.PROXMOX_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, standaloneHostsOf(di));
				}
				if (canInclude(TYPE.PROXMOX_POOL, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.poolService.getByDiscoveryItem(di));
				}
				break;
			case PROXMOX_CLUSTER:
				final ProxmoxCluster cluster = this.gr.get(ProxmoxCluster.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(cluster, new ArrayList<>(5));
				if (canInclude(TYPE.PROXMOX_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.hostService.getByCluster(cluster));
				}
				if (canInclude(TYPE.PROXMOX_STORAGE, includeTypes, excludeTypes)) {
					appendTo(rootNode, storagesOf(cluster));
				}
				break;
			case PROXMOX_HOST:
				final ProxmoxHost host = this.gr.get(ProxmoxHost.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(host, new ArrayList<>(5));
				if (canInclude(TYPE.PROXMOX_VM, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.virtualMachineService.getByHost(host));
				}
				if (canInclude(TYPE.PROXMOX_STORAGE, includeTypes, excludeTypes)) {
					appendTo(rootNode, storagesOf(host));
				}
				if (canInclude(TYPE.PROXMOX_NETWORK, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.networkService.getByHost(host));
				}
				break;
			case PROXMOX_VM:
				final VirtualMachine vm = this.gr.get(VirtualMachine.class, id);
				rootNode = this.inventoryNodeService
					.createWithChildren(vm, new ArrayList<>(5));
				if (canInclude(TYPE.PROXMOX_DISK, includeTypes, excludeTypes)) {
					appendTo(rootNode, vm.getVirtualDisks());
				}
				if (canInclude(TYPE.PROXMOX_NIC, includeTypes, excludeTypes)) {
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
		return ProxmoxDiscoveryItem.class;
	}

	/**
	 * Overridden only to run the inherited logic inside a read-only transaction.
	 */
	@Override
	@Transactional(readOnly=true)
	public void getInventoryDetails(final InventoryDiscoveryItemDto dto) throws InventoryCollectorException {
		super.getInventoryDetails(dto);
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((ProxmoxDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be a ProxmoxDiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final ProxmoxDiscoveryItemDto proxmoxDIDto = (ProxmoxDiscoveryItemDto)discoveryItem;
		dto.setHost(proxmoxDIDto.getHost())
			.setUsername(proxmoxDIDto.getUsername())
			.setPort(proxmoxDIDto.getPort())
			.setProxyTransporterVid(proxmoxDIDto.getProxyTransporterVid())
			.setClusterCount(proxmoxDIDto.getClusterCount());
		convertCommonData(proxmoxDIDto, dto);
	}

	private ProxmoxDiscoveryItemDto toDto(final ProxmoxDiscoveryItem di) throws Exception {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final ProxmoxDiscoveryItemDto dto = (ProxmoxDiscoveryItemDto) new ProxmoxDiscoveryItemDto()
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
			.setPort(di.getPort())
			.setSshPort(di.getSshPort())
			.setUsername(di.getUsername())
			.setCredentialVid(di.getCredentialVid())
			.setLoginCredentialVid(di.getLoginCredentialVid())
			.setTemporaryFileLocation(di.getTemporaryFileLocation())
			.setProxyTransporterVid(di.getProxyTransporterVid());

		final List<ProxmoxCluster> clusters = clustersOf(di);
		final List<ProxmoxHost> hosts = this.hostService.getByDiscoveryItem(di);
		dto.setClusterCount(clusters.size())
			.setHostCount(hosts.size())
			.setVmCount(this.virtualMachineService.getByHosts(hosts).size())
			.setSubType(di.getType() != null ? di.getType().name() : null)
			.setTargetVid(InventoryTypeService.toVid(di));
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	/**
	 * @return one tree per discovery item, sorted by name
	 */
	private List<InventoryNode> collectEnvironment() throws Exception {
		final List<InventoryNode> result = new ArrayList<>();
		for (final ProxmoxDiscoveryItem di : this.gr.getAllSortedByName(ProxmoxDiscoveryItem.class)) {
			result.add(buildSubtree(di));
		}
		return result;
	}

	/**
	 * The hierarchy is discovery item, cluster, host, VM; VMs are leaves without a child list. Any
	 * other entity type yields a node with an empty one.
	 */
	private InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final InventoryNode node = this.inventoryNodeService
			.createWithChildren(entity, new ArrayList<>(5));

		if (entity instanceof ProxmoxDiscoveryItem) {
			final ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem) entity;
			for (final ProxmoxCluster cluster : clustersOf(di)) {
				node.addChild(buildSubtree(cluster));
			}
			for (final ProxmoxHost host : standaloneHostsOf(di)) {
				node.addChild(buildSubtree(host));
			}
		} else if (entity instanceof ProxmoxCluster) {
			for (final ProxmoxHost host : this.hostService.getByCluster((ProxmoxCluster) entity)) {
				node.addChild(buildSubtree(host));
			}
		} else if (entity instanceof ProxmoxHost) {
			for (final VirtualMachine vm : this.virtualMachineService.getByHost((ProxmoxHost) entity)) {
				node.addChild(this.inventoryNodeService.create(vm));
			}
		}
		return node;
	}

	private List<ProxmoxCluster> clustersOf(final ProxmoxDiscoveryItem di) {
		return this.gr.getMultipleByAttribute(ProxmoxCluster.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
	}

	/**
	 * Hosts of the discovery item that belong to no cluster.
	 */
	private List<ProxmoxHost> standaloneHostsOf(final ProxmoxDiscoveryItem di) throws Exception {
		final List<ProxmoxHost> result = new ArrayList<>();
		for (final ProxmoxHost host : this.hostService.getByDiscoveryItemDirectly(di)) {
			if (host.getCluster() == null) {
				result.add(host);
			}
		}
		return result;
	}

	/**
	 * Storages shared within the cluster, those seen by a single host being listed under it.
	 */
	private List<ProxmoxStorage> storagesOf(final ProxmoxCluster cluster) {
		final List<ProxmoxStorage> result = new ArrayList<>();
		for (final ProxmoxStorage storage : this.gr.getMultipleByAttribute(ProxmoxStorage.class, Restriction.NAME_ASC_CI, "cluster", cluster)) {
			if (isParent(storage, cluster)) {
				result.add(storage);
			}
		}
		return result;
	}

	/**
	 * Storages whose parent is the host, i.e. seen by it alone.
	 */
	private List<ProxmoxStorage> storagesOf(final ProxmoxHost host) throws Exception {
		final List<ProxmoxStorage> result = new ArrayList<>();
		for (final ProxmoxStorage storage : this.storageService.getByHost(host)) {
			if (isParent(storage, host)) {
				result.add(storage);
			}
		}
		return result;
	}

	/**
	 * Whether the storage's parent is the item, compared by class and id since either may be a
	 * proxy.
	 */
	private static boolean isParent(final ProxmoxStorage storage, final Identifiable item) {
		final Hierarchical parent = storage.getParent();
		return parent instanceof Identifiable
				&& CommonUtils.resolveClass(parent) == CommonUtils.resolveClass(item)
				&& item.getId().equals(((Identifiable) parent).getId());
	}

	private List<VirtualMachine> vmsUnderDiscoveryItem(final ProxmoxDiscoveryItem di) throws Exception {
		return this.virtualMachineService.getByHosts(this.hostService.getByDiscoveryItem(di));
	}

	/**
	 * @return the type of the name if it is a Proxmox type, else null
	 */
	private static TYPE parse(final String typeName) {
		try {
			return TYPE.valueOf(typeName);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}
}
