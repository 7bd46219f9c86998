package com.company.product.hypervisors.hyperv.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.constants.HypervConstants.TYPE;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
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
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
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
 * Inventory collector for Hyper-V. The tree runs discovery item (a server or a failover cluster),
 * cluster, host, virtual machine; a standalone host hangs directly under its discovery item. There
 * is no Hyper-V tree view, so the collector serves no view; it lists the items and builds the
 * discovery item details.
 */
@Component
public class HypervInventoryCollector extends AbstractInventoryCollector {
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.HYPERV_VM, TYPE.HYPERV_HOST, TYPE.HYPERV_CLUSTER,
				TYPE.HYPERV_DISCOVERY_ITEM, TYPE.HYPERV_PATH, TYPE.HYPERV_NETWORK);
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
			}
			return collectEnvironment();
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
			for (final HypervDiscoveryItem di : gr.searchByPartialName(HypervDiscoveryItem.class, filter)) {
				getOrCreateNode(di, root, index);
			}
			for (final HypervCluster cluster : gr.searchByPartialName(HypervCluster.class, filter)) {
				getOrCreateNode(cluster, root, index);
			}
			for (final HypervHost host : gr.searchByPartialName(HypervHost.class, filter)) {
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
	public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
		try {
			final List<VirtualMachine> vms = new ArrayList<>();
			switch (TYPE.valueOf(type)) {
				case HYPERV_DISCOVERY_ITEM:
					for (final HypervHost host : hostsOf((HypervDiscoveryItem)this.gr.get(HypervDiscoveryItem.class, id))) {
						vms.addAll(vmsOf(host));
					}
					break;
				case HYPERV_CLUSTER:
					for (final HypervHost host : hostsOf((HypervCluster)this.gr.get(HypervCluster.class, id))) {
						vms.addAll(vmsOf(host));
					}
					break;
				case HYPERV_HOST:
					vms.addAll(vmsOf((HypervHost)this.gr.get(HypervHost.class, id)));
					break;
				case HYPERV_VM:
					vms.add((VirtualMachine)this.gr.get(VirtualMachine.class, id));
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

		final InventoryNode rootNode;
		switch (TYPE.valueOf(type)) {
			case HYPERV_DISCOVERY_ITEM:
				final HypervDiscoveryItem di = (HypervDiscoveryItem)this.gr.get(HypervDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
				if (canInclude(TYPE.HYPERV_CLUSTER, includeTypes, excludeTypes)) {
					appendTo(rootNode, clustersOf(di));
				}
				if (canInclude(TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, standaloneHostsOf(di));
				}
				break;
			case HYPERV_CLUSTER:
				final HypervCluster cluster = (HypervCluster)this.gr.get(HypervCluster.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
				if (canInclude(TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, hostsOf(cluster));
				}
				break;
			case HYPERV_HOST:
				final HypervHost host = (HypervHost)this.gr.get(HypervHost.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
				if (canInclude(TYPE.HYPERV_VM, includeTypes, excludeTypes)) {
					appendTo(rootNode, vmsOf(host));
				}
				if (canInclude(TYPE.HYPERV_PATH, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.gr.getMultipleByAttribute(Path.class, Restriction.NAME_ASC_CI, "host", host));
				}
				if (canInclude(TYPE.HYPERV_NETWORK, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "host", host));
				}
				break;
			case HYPERV_VM:
				final VirtualMachine vm = (VirtualMachine)this.gr.get(VirtualMachine.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(vm, new ArrayList<>(5));
				if (canInclude(TYPE.HYPERV_DISK, includeTypes, excludeTypes) && vm.getVirtualDisks() != null) {
					appendTo(rootNode, vm.getVirtualDisks());
				}
				if (canInclude(TYPE.HYPERV_NIC, includeTypes, excludeTypes) && vm.getVirtualNics() != null) {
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
		return HypervDiscoveryItem.class;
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
			return (T)toDto((HypervDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be a HypervDiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final HypervDiscoveryItemDto hypervDIDto = (HypervDiscoveryItemDto)discoveryItem;
		dto.setHost(hypervDIDto.getHost())
			.setUsername(hypervDIDto.getUsername())
			.setPort(hypervDIDto.getPort())
			.setProxyTransporterVid(hypervDIDto.getProxyTransporterVid())
			.setClusterCount(hypervDIDto.getClusterCount());
		convertCommonData(hypervDIDto, dto);
	}

	private HypervDiscoveryItemDto toDto(final HypervDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final HypervDiscoveryItemDto dto = (HypervDiscoveryItemDto) new HypervDiscoveryItemDto()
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

		final List<HypervHost> hosts = hostsOf(di);
		int vmCount = 0;
		for (final HypervHost host : hosts) {
			vmCount += vmsOf(host).size();
		}
		dto.setHost(di.getHost())
			.setPort(di.getPort())
			.setUsername(di.getUsername())
			.setProxyTransporterVid(di.getProxyTransporterVid())
			.setSubType(di.getType() != null ? di.getType().name() : null)
			.setTargetVid(InventoryTypeService.toVid(di))
			.setClusterCount(clustersOf(di).size())
			.setHostCount(hosts.size())
			.setVmCount(vmCount);
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	private List<InventoryNode> collectEnvironment() throws Exception {
		final List<InventoryNode> result = new ArrayList<>();
		for (final HypervDiscoveryItem di : this.gr.getAllSortedByName(HypervDiscoveryItem.class)) {
			result.add(buildSubtree(di));
		}
		return result;
	}

	/**
	 * The hierarchy is discovery item, cluster, host, VM; VMs are leaves without a child list.
	 */
	private InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final InventoryNode node = this.inventoryNodeService
			.createWithChildren(entity, new ArrayList<>(5));
		if (entity instanceof HypervDiscoveryItem) {
			for (final HypervCluster cluster : clustersOf((HypervDiscoveryItem) entity)) {
				node.addChild(buildSubtree(cluster));
			}
			for (final HypervHost host : standaloneHostsOf((HypervDiscoveryItem) entity)) {
				node.addChild(buildSubtree(host));
			}
		} else if (entity instanceof HypervCluster) {
			for (final HypervHost host : hostsOf((HypervCluster) entity)) {
				node.addChild(buildSubtree(host));
			}
		} else if (entity instanceof HypervHost) {
			for (final VirtualMachine vm : vmsOf((HypervHost) entity)) {
				node.addChild(this.inventoryNodeService.create(vm));
			}
		}
		return node;
	}

	private InventoryNode getOrCreateNode(final Identifiable item, final InventoryNode root,
			final Map<String, InventoryNode> index) throws InventoryNodeFactoryException {
		final String key = CommonUtils.resolveClass(item).getName() + ":" + item.getId();
		InventoryNode node = index.get(key);
		if (node != null) {
			return node;
		}
		node = this.inventoryNodeService.create(item);
		index.put(key, node);

		final Identifiable parent = (Identifiable)((Hierarchical)item).getParent();
		if (parent == null) {
			root.addChild(node);
		} else {
			final InventoryNode parentNode = getOrCreateNode(parent, root, index);
			if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
				parentNode.setChildren(new ArrayList<>(5));
			}
			parentNode.addChild(node);
		}
		return node;
	}

	private void sortContainerNodes(final List<InventoryNode> children) {
		if (children == null) {
			return;
		}
		children.sort(Comparable::compareTo);
		for (final InventoryNode node : children) {
			if (node.getChildren() != null && !node.getChildren().isEmpty()) {
				sortContainerNodes(node.getChildren());
			}
		}
	}

	private List<HypervCluster> clustersOf(final HypervDiscoveryItem di) {
		return this.gr.getMultipleByAttribute(HypervCluster.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
	}

	/**
	 * Every host of the discovery item: its standalone hosts and those of its clusters.
	 */
	private List<HypervHost> hostsOf(final HypervDiscoveryItem di) {
		final List<HypervHost> hosts = new ArrayList<>(standaloneHostsOf(di));
		for (final HypervCluster cluster : clustersOf(di)) {
			hosts.addAll(hostsOf(cluster));
		}
		return hosts;
	}

	private List<HypervHost> hostsOf(final HypervCluster cluster) {
		return this.gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
	}

	/**
	 * Hosts of the discovery item that belong to no cluster.
	 */
	private List<HypervHost> standaloneHostsOf(final HypervDiscoveryItem di) {
		final List<HypervHost> result = new ArrayList<>();
		for (final HypervHost host : this.gr.<HypervHost>getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, "discoveryItem", di)) {
			if (host.getCluster() == null) {
				result.add(host);
			}
		}
		return result;
	}

	private List<VirtualMachine> vmsOf(final HypervHost host) {
		return this.gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host);
	}

	private static TYPE parse(final String typeName) {
		try {
			return typeName == null ? null : TYPE.valueOf(typeName);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}
}
