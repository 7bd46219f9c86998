package com.company.product.hypervisors.vcloud.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractTreeInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory collector for VMware Cloud Director. The tree runs director (discovery item),
 * organization, virtual data center, vApp, VM; a director also holds its vCenters (with their
 * hosts and datastores) and a virtual data center its storage profiles. There is no Cloud Director
 * tree view, so the collector serves no view; it lists the items and builds the discovery item
 * details.
 */
@Component
public class VcloudInventoryCollector extends AbstractTreeInventoryCollector {
	@Autowired private LockService lockService;

	/**
	 * The kinds of children of an item: the child type, its class and the attribute that points
	 * to the parent.
	 */
	private record ChildKind(TYPE type, Class<? extends Hierarchical> clazz, String parentAttribute) {
	}

	private static final Map<Class<?>, List<ChildKind>> CHILD_KINDS = Map.of(
			VcloudDiscoveryItem.class, List.of(
					new ChildKind(TYPE.VCLOUD_ORG, Organization.class, "discoveryItem"),
					new ChildKind(TYPE.VCLOUD_VC, VirtualCenter.class, "discoveryItem")),
			Organization.class, List.of(new ChildKind(TYPE.VCLOUD_VDC, VirtualDatacenter.class, "organization")),
			VirtualDatacenter.class, List.of(
					new ChildKind(TYPE.VCLOUD_VAPP, Vapp.class, "vdc"),
					new ChildKind(TYPE.VCLOUD_VDC_STORAGE_PROFILE, VdcStorageProfile.class, "usedInVdc")),
			Vapp.class, List.of(new ChildKind(TYPE.VCLOUD_VM, VirtualMachine.class, "vapp")),
			VirtualCenter.class, List.of(
					new ChildKind(TYPE.VCLOUD_HOST, Host.class, "virtualCenter"),
					new ChildKind(TYPE.VCLOUD_DATASTORE, Datastore.class, "virtualCenter")));

	/**
	 * The kinds of children that the collected tree shows: the way from a director down to its VMs.
	 */
	private static final Map<Class<?>, ChildKind> TREE_KINDS = Map.of(
			VcloudDiscoveryItem.class, CHILD_KINDS.get(VcloudDiscoveryItem.class).get(0),
			Organization.class, CHILD_KINDS.get(Organization.class).get(0),
			VirtualDatacenter.class, CHILD_KINDS.get(VirtualDatacenter.class).get(0),
			Vapp.class, CHILD_KINDS.get(Vapp.class).get(0));

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.VCLOUD_DIRECTOR, TYPE.VCLOUD_VC, TYPE.VCLOUD_HOST, TYPE.VCLOUD_DATASTORE,
				TYPE.VCLOUD_ORG, TYPE.VCLOUD_VDC, TYPE.VCLOUD_VDC_STORAGE_PROFILE, TYPE.VCLOUD_VAPP, TYPE.VCLOUD_VM);
	}

	/**
	 * A blank filter behaves like an unrooted collect. Otherwise each matching organization, virtual
	 * data center, vApp and VM is placed under its ancestors; ancestors shared by several matches
	 * appear once.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			return searchUnderAncestors(request.getFilter(),
					VcloudDiscoveryItem.class, Organization.class, VirtualDatacenter.class, Vapp.class, VirtualMachine.class);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * The VMs of the director, organization, virtual data center or vApp, or the VM itself.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
		try {
			final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(TYPE.valueOf(type).getTypeName());
			if (typeInfo == null || typeInfo.getClazz() == null) {
				throw new FeatureNotSupportedException();
			}
			final Identifiable entity = (Identifiable)this.gr.get(typeInfo.getClazz(), id);
			if (!(entity instanceof VirtualMachine) && !TREE_KINDS.containsKey(CommonUtils.resolveClass(entity))) {
				throw new FeatureNotSupportedException();
			}
			final List<VirtualMachine> vms = new ArrayList<>();
			collectVms(entity, vms);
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
			return listAll(includeTypes, TYPE.class);
		}

		final TYPE sourceType = TYPE.valueOf(type);
		final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(sourceType.getTypeName());
		if (typeInfo == null || typeInfo.getClazz() == null) {
			throw new FeatureNotSupportedException();
		}
		final Identifiable parent = (Identifiable)this.gr.get(typeInfo.getClazz(), id);
		final InventoryNode rootNode = this.inventoryNodeService
			.createWithChildren(parent, new ArrayList<>(5));
		for (final ChildKind kind : CHILD_KINDS.getOrDefault(CommonUtils.resolveClass(parent), Collections.emptyList())) {
			if (canInclude(kind.type(), includeTypes, excludeTypes)) {
				appendTo(rootNode, this.gr.getMultipleByAttribute(kind.clazz(), Restriction.NAME_ASC_CI, kind.parentAttribute(), parent));
			}
		}
		return rootNode;
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return VcloudDiscoveryItem.class;
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((VcloudDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be a VcloudDiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final VcloudDiscoveryItemDto vcloudDIDto = (VcloudDiscoveryItemDto)discoveryItem;
		dto.setHost(vcloudDIDto.getHost())
			.setUsername(vcloudDIDto.getUsername())
			.setPort(vcloudDIDto.getPort());
		convertCommonData(vcloudDIDto, dto);
	}

	private VcloudDiscoveryItemDto toDto(final VcloudDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final VcloudDiscoveryItemDto dto = (VcloudDiscoveryItemDto) new VcloudDiscoveryItemDto()
			.setVid(InventoryTypeService.toVid(di))
			.setName(di.getName())
			.setState(DtoHelperService.convertTo(STATE.class, di.getState()))
			.setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, si.getStatus()))
			.setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
			.setPreventModification(di.getPreventModification())
			.setLocked(locked)
			.setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
			.setWasEdited(si.getChangeStatus().changeIsPending())
			.setProgress(si.getProgress());
		dto.setHost(di.getHost())
			.setPort(di.getPort())
			.setOrganization(di.getOrganization())
			.setUsername(di.getUsername())
			.setOrganizationCount(this.gr.getMultipleByAttribute(Organization.class, null, "discoveryItem", di).size())
			.setVirtualCenterCount(this.gr.getMultipleByAttribute(VirtualCenter.class, null, "discoveryItem", di).size())
			.setVappCount(this.gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", di).size());
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	/**
	 * The hierarchy is director, organization, virtual data center, vApp, VM; VMs are leaves
	 * without a child list.
	 */
	@Override
	protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final InventoryNode node = this.inventoryNodeService
			.createWithChildren(entity, new ArrayList<>(5));
		final ChildKind kind = TREE_KINDS.get(CommonUtils.resolveClass(entity));
		if (kind != null) {
			for (final Identifiable child : this.gr.<Identifiable>getMultipleByAttribute(kind.clazz(), Restriction.NAME_ASC_CI, kind.parentAttribute(), entity)) {
				node.addChild(child instanceof VirtualMachine ? this.inventoryNodeService.create(child) : buildSubtree(child));
			}
		}
		return node;
	}

	/**
	 * Adds the VMs at or below the entity, along the collected tree.
	 */
	private void collectVms(final Identifiable entity, final List<VirtualMachine> vms) {
		if (entity instanceof VirtualMachine) {
			vms.add((VirtualMachine) entity);
			return;
		}
		final ChildKind kind = TREE_KINDS.get(CommonUtils.resolveClass(entity));
		if (kind != null) {
			for (final Identifiable child : this.gr.<Identifiable>getMultipleByAttribute(kind.clazz(), Restriction.NAME_ASC_CI, kind.parentAttribute(), entity)) {
				collectVms(child, vms);
			}
		}
	}

	/**
	 * The parent of the item in the collected tree.
	 */
	@Override
	protected Identifiable parentOf(final Identifiable item) {
		if (item instanceof Organization) {
			return ((Organization) item).getDiscoveryItem();
		} else if (item instanceof VirtualDatacenter) {
			return ((VirtualDatacenter) item).getOrganization();
		} else if (item instanceof Vapp) {
			return ((Vapp) item).getVdc();
		} else if (item instanceof VirtualMachine) {
			return ((VirtualMachine) item).getVapp();
		}
		return null;
	}
}
