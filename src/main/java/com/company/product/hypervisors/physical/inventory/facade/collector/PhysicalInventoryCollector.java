package com.company.product.hypervisors.physical.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.physical.discovery.dto.PhysicalDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.physical.constants.PhysicalConstants.TYPE;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractTreeInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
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
 * Inventory collector for physical machines. The tree runs machine group (Windows, Linux...),
 * physical machine; a machine holds its disks and volumes. The tenant inventory tree shows it under
 * the physical infrastructure node; the collector also lists the items and builds the discovery item
 * details.
 */
@Component
public class PhysicalInventoryCollector extends AbstractTreeInventoryCollector {
	@Autowired private PhysicalMachineService physicalMachineService;
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return CollectionUtils.arl(INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE);
	}

	@Override
	protected ApiConstants.VIRTUAL_NODE getInfrastructureNode() {
		return ApiConstants.VIRTUAL_NODE.PHYSICAL_INFRASTRUCTURE;
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.PM, TYPE.PHYSICAL_MACHINE_GROUP, TYPE.PHYSICAL_DISCOVERY_ITEM);
	}

	/**
	 * The machine groups that hold machines whose name contains the filter, each with those
	 * machines only; a blank filter gives every group with all its machines.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			final String filter = request.getFilter();
			return collectEnvironment(filter == null || filter.trim().isEmpty() ? null : filter.trim());
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * Physical machines are listed as the machines of the group or the discovery item.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
		try {
			final List<PhysicalMachine> machines;
			switch (TYPE.valueOf(type)) {
				case PHYSICAL_MACHINE_GROUP:
					machines = this.physicalMachineService.getByMachineGroup(this.gr.get(PhysicalMachineGroup.class, id));
					break;
				case PHYSICAL_DISCOVERY_ITEM:
					machines = this.physicalMachineService.getAllByDi(this.gr.get(PhysicalDiscoveryItem.class, id));
					break;
				case PM:
					machines = CollectionUtils.arl(this.gr.get(PhysicalMachine.class, id));
					break;
				default:
					throw new FeatureNotSupportedException();
			}
			final List<InventoryNode> result = new ArrayList<>(machines.size());
			for (final PhysicalMachine machine : machines) {
				result.add(this.inventoryNodeService.create(machine));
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

		final InventoryNode rootNode;
		switch (TYPE.valueOf(type)) {
			case PHYSICAL_MACHINE_GROUP:
				final PhysicalMachineGroup group = this.gr.get(PhysicalMachineGroup.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
				if (canInclude(TYPE.PM, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.physicalMachineService.getByMachineGroup(group));
				}
				break;
			case PHYSICAL_DISCOVERY_ITEM:
				final PhysicalDiscoveryItem di = this.gr.get(PhysicalDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
				if (canInclude(TYPE.PM, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.physicalMachineService.getAllByDi(di));
				}
				break;
			case PM:
				final PhysicalMachine pm = this.gr.get(PhysicalMachine.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(pm, new ArrayList<>(5));
				if (canInclude(TYPE.PHYSICAL_DISK, includeTypes, excludeTypes) && pm.getDisks() != null) {
					appendTo(rootNode, pm.getDisks());
				}
				if (canInclude(TYPE.PHYSICAL_VOLUME, includeTypes, excludeTypes) && pm.getVolumes() != null) {
					appendTo(rootNode, pm.getVolumes());
				}
				break;
			default:
				throw new FeatureNotSupportedException();
		}
		return rootNode;
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return PhysicalDiscoveryItem.class;
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((PhysicalDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be a PhysicalDiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final PhysicalDiscoveryItemDto physicalDIDto = (PhysicalDiscoveryItemDto)discoveryItem;
		dto.setHost(physicalDIDto.getHost())
			.setUsername(physicalDIDto.getUsername())
			.setPort(physicalDIDto.getSshPort())
			.setProxyTransporterVid(physicalDIDto.getProxyTransporterVid());
		convertCommonData(physicalDIDto, dto);
	}

	private PhysicalDiscoveryItemDto toDto(final PhysicalDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final PhysicalDiscoveryItemDto dto = (PhysicalDiscoveryItemDto) new PhysicalDiscoveryItemDto()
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
			.setSshPort(di.getSshPort())
			.setUsername(di.getUsername())
			.setCredentialVid(di.getCredentialVid())
			.setProxyTransporterVid(di.getProxyTransporterVid())
			.setUseExistingAgent(di.getUseExistingAgent())
			.setSubType(di.getType() != null ? di.getType().name() : null)
			.setMachineCount(this.physicalMachineService.getAllByDi(di).size());
		final PhysicalMachine pm = this.physicalMachineService.getByDi(di);
		dto.setTargetVid(InventoryTypeService.toVid(pm != null ? pm : di));
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	@Override
	protected List<InventoryNode> collectEnvironment() throws Exception {
		return collectEnvironment(null);
	}

	/**
	 * Every machine group with its machines, those whose name contains the filter when one is
	 * given; with a filter, groups without such machines are left out.
	 */
	private List<InventoryNode> collectEnvironment(final String filter) throws Exception {
		final List<InventoryNode> result = new ArrayList<>();
		for (final PhysicalMachineGroup group : this.gr.getAllSortedByName(PhysicalMachineGroup.class)) {
			final InventoryNode node = this.inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
			for (final PhysicalMachine pm : this.physicalMachineService.getByMachineGroup(group)) {
				if (filter == null || (pm.getName() != null && pm.getName().toLowerCase().contains(filter.toLowerCase()))) {
					node.addChild(this.inventoryNodeService.create(pm));
				}
			}
			if (filter == null || !node.getChildren().isEmpty()) {
				result.add(node);
			}
		}
		return result;
	}

	@Override
	protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final InventoryNode node = this.inventoryNodeService.createWithChildren(entity, new ArrayList<>(5));
		final List<PhysicalMachine> machines = entity instanceof PhysicalMachineGroup
				? this.physicalMachineService.getByMachineGroup((PhysicalMachineGroup) entity)
				: entity instanceof PhysicalDiscoveryItem
				? this.physicalMachineService.getAllByDi((PhysicalDiscoveryItem) entity)
				: Collections.emptyList();
		for (final PhysicalMachine pm : machines) {
			node.addChild(this.inventoryNodeService.create(pm));
		}
		return node;
	}

	/**
	 * @return the type of the name if it is a physical type, else null
	 */}
