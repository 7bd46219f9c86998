package com.company.product.hypervisors.vmware.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractTreeInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory collector for VMware. Each item hangs under its vSphere parent: discovery item, vCenter,
 * datacenter, folder, cluster, ESXi host, resource pool, VM; datastores, datastore clusters and
 * networks hang under their datacenter. The tenant inventory tree shows the environment under the
 * VMware infrastructure node; the collector also lists the items and builds the discovery item
 * details.
 */
@Component
public class VmwareInventoryCollector extends AbstractTreeInventoryCollector {

	/**
	 * The classes of the items that a collected tree holds.
	 */
	private static final Class<?>[] TREE_CLASSES = {VmwareDiscoveryItem.class, VirtualCenter.class, Datacenter.class, Folder.class,
			Cluster.class, EsxHost.class, ResourcePool.class, VirtualMachine.class, DatastoreCluster.class, Datastore.class, Network.class};

	/**
	 * The classes of the items that can be children of a listed item, by type.
	 */
	private static final Map<TYPE, Class<?>> CHILD_CLASSES = new LinkedHashMap<>();

	static {
		CHILD_CLASSES.put(TYPE.VMWARE_VC, VirtualCenter.class);
		CHILD_CLASSES.put(TYPE.VMWARE_DATACENTER, Datacenter.class);
		CHILD_CLASSES.put(TYPE.VMWARE_FOLDER, Folder.class);
		CHILD_CLASSES.put(TYPE.VMWARE_CLUSTER, Cluster.class);
		CHILD_CLASSES.put(TYPE.VMWARE_ESX, EsxHost.class);
		CHILD_CLASSES.put(TYPE.VMWARE_RESOURCE_POOL, ResourcePool.class);
		CHILD_CLASSES.put(TYPE.VM, VirtualMachine.class);
		CHILD_CLASSES.put(TYPE.VMWARE_DATASTORE_CLUSTER, DatastoreCluster.class);
		CHILD_CLASSES.put(TYPE.VMWARE_DATASTORE, Datastore.class);
		CHILD_CLASSES.put(TYPE.VMWARE_NETWORK, Network.class);
	}

	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return CollectionUtils.arl(INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE);
	}

	@Override
	protected ApiConstants.VIRTUAL_NODE getInfrastructureNode() {
		return ApiConstants.VIRTUAL_NODE.VMWARE_INFRASTRUCTURE;
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.VM, TYPE.VMWARE_ESX, TYPE.VMWARE_CLUSTER, TYPE.VMWARE_RESOURCE_POOL, TYPE.VMWARE_FOLDER,
				TYPE.VMWARE_DATACENTER, TYPE.VMWARE_VC, TYPE.VMWARE_DISCOVERY_ITEM, TYPE.VMWARE_DATASTORE, TYPE.VMWARE_DATASTORE_CLUSTER,
				TYPE.VMWARE_NETWORK, TYPE.VMWARE_TAG);
	}

	/**
	 * Overridden only to run the inherited logic inside a read-only transaction: the nodes read the
	 * parents of the items.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> list(final ListInventoryRequest request) throws InventoryCollectorException {
		return super.list(request);
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			return searchUnderAncestors(request.getFilter(), TREE_CLASSES);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * The VMs under the item, however deep.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
		try {
			final Identifiable item = (Identifiable)this.gr.get(InventoryTypeService.getTypeInfoFromTypeName(type).getClazz(), id);
			final List<InventoryNode> result = new ArrayList<>();
			for (final VirtualMachine vm : this.gr.getAllSortedByName(VirtualMachine.class)) {
				if (isUnder(vm, item)) {
					result.add(this.inventoryNodeService.create(vm));
				}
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
			return listAll(includeTypes, TYPE.class);
		}
		final Identifiable item = (Identifiable)this.gr.get(InventoryTypeService.getTypeInfoFromTypeName(type).getClazz(), id);
		final InventoryNode rootNode = this.inventoryNodeService.createWithChildren(item, new ArrayList<>(5));
		for (final Map.Entry<TYPE, Class<?>> entry : CHILD_CLASSES.entrySet()) {
			if (!canInclude(entry.getKey(), includeTypes, excludeTypes)) {
				continue;
			}
			final List<Identifiable> children = new ArrayList<>();
			for (final Object child : this.gr.getAllSortedByName(entry.getValue())) {
				if (isSame(((Hierarchical)child).getParent(), item)) {
					children.add((Identifiable)child);
				}
			}
			appendTo(rootNode, children);
		}
		return rootNode;
	}

	/**
	 * The tree of the entity's discovery item, from which the entity's node is taken.
	 */
	@Override
	protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final VmwareDiscoveryItem di = entity instanceof VmwareDiscoveryItem ? (VmwareDiscoveryItem)entity
				: ((DiscoveryItemAware<VmwareDiscoveryItem>)entity).getDiscoveryItem();
		final Map<String, InventoryNode> index = new HashMap<>();
		buildTrees(di, index);
		return index.get(CommonUtils.resolveClass(entity).getName() + ":" + entity.getId());
	}

	@Override
	protected List<InventoryNode> collectEnvironment() throws Exception {
		return buildTrees(null, new HashMap<>());
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return VmwareDiscoveryItem.class;
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((VmwareDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be a VmwareDiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final VmwareDiscoveryItemDto vmwareDIDto = (VmwareDiscoveryItemDto)discoveryItem;
		dto.setHost(vmwareDIDto.getHost())
			.setUsername(vmwareDIDto.getUsername())
			.setPort(vmwareDIDto.getPort())
			.setProxyTransporterVid(vmwareDIDto.getProxyTransporterVid())
			.setClusterCount(vmwareDIDto.getClusterCount());
		convertCommonData(vmwareDIDto, dto);
	}

	private VmwareDiscoveryItemDto toDto(final VmwareDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final VmwareDiscoveryItemDto dto = (VmwareDiscoveryItemDto) new VmwareDiscoveryItemDto()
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
			.setUsername(di.getUsername())
			.setProxyTransporterVid(di.getProxyTransporterVid())
			.setSubType(di.getType() != null ? di.getType().name() : null)
			.setClusterCount(itemsOf(Cluster.class, di).size())
			.setHostCount(itemsOf(EsxHost.class, di).size())
			.setVmCount(itemsOf(VirtualMachine.class, di).size());
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	/**
	 * The trees of the discovery item (of all of them when null), each item under its parent,
	 * sorted by name; the index holds every node.
	 */
	private List<InventoryNode> buildTrees(final VmwareDiscoveryItem di, final Map<String, InventoryNode> index) throws Exception {
		final InventoryNode root = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
		for (final Class<?> clazz : TREE_CLASSES) {
			for (final Identifiable item : itemsOf(clazz, di)) {
				getOrCreateNode(item, root, index);
			}
		}
		sortContainerNodes(root.getChildren());
		return root.getChildren();
	}

	/**
	 * The items of the class that belong to the discovery item (all of them when it is null).
	 */
	private List<Identifiable> itemsOf(final Class<?> clazz, final VmwareDiscoveryItem di) {
		final List<Identifiable> result = new ArrayList<>();
		for (final Object item : this.gr.getAllSortedByName(clazz)) {
			final VmwareDiscoveryItem owner = item instanceof VmwareDiscoveryItem ? (VmwareDiscoveryItem)item
					: ((DiscoveryItemAware<VmwareDiscoveryItem>)item).getDiscoveryItem();
			if (di == null || Objects.equals(owner.getId(), di.getId())) {
				result.add((Identifiable)item);
			}
		}
		return result;
	}

	private static boolean isUnder(final Hierarchical item, final Identifiable ancestor) {
		for (Hierarchical current = item; current != null; current = current.getParent()) {
			if (isSame(current, ancestor)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSame(final Object item, final Identifiable other) {
		return item != null && CommonUtils.resolveClass(item) == CommonUtils.resolveClass(other)
				&& Objects.equals(((Identifiable)item).getId(), other.getId());
	}
}
