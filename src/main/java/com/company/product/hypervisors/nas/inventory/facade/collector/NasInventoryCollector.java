package com.company.product.hypervisors.nas.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.nas.constants.NasConstants.TYPE;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.Restriction;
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
 * Inventory collector for NAS. A file share hangs under its NAS group when it has one, else under
 * its discovery item (the share location). There is no NAS tree view, so the collector serves no
 * view; it lists the items and builds the discovery item details.
 */
@Component
public class NasInventoryCollector extends AbstractTreeInventoryCollector {
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.NAS_DISCOVERY_ITEM, TYPE.NAS_GROUP, TYPE.FILE_SHARE);
	}

	/**
	 * The discovery items and groups that hold file shares whose name contains the filter, each
	 * with those shares only; a blank filter gives everything.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			final String filter = request.getFilter();
			return collectEnvironment(filter == null || filter.trim().isEmpty() ? null : filter.trim().toLowerCase());
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * NAS items are no virtual machines.
	 */
	@Override
	public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
		return Collections.emptyList();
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
			case NAS_DISCOVERY_ITEM:
				final NasDiscoveryItem di = (NasDiscoveryItem)this.gr.get(NasDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
				if (canInclude(TYPE.FILE_SHARE, includeTypes, excludeTypes)) {
					appendTo(rootNode, sharesOf(di));
				}
				break;
			case NAS_GROUP:
				final NasGroup group = (NasGroup)this.gr.get(NasGroup.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
				if (canInclude(TYPE.FILE_SHARE, includeTypes, excludeTypes)) {
					appendTo(rootNode, sharesOf(group));
				}
				break;
			case FILE_SHARE:
				rootNode = this.inventoryNodeService.createWithChildren(
						(NasFileShare)this.gr.get(NasFileShare.class, id), new ArrayList<>(0));
				break;
			default:
				throw new FeatureNotSupportedException();
		}
		return rootNode;
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return NasDiscoveryItem.class;
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((NasDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be a NasDiscoveryItemDto, such as one built by convertToDIDto. The share
	 * location's path stands for its host.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final NasDiscoveryItemDto nasDIDto = (NasDiscoveryItemDto)discoveryItem;
		dto.setHost(nasDIDto.getPath())
			.setUsername(nasDIDto.getUsername())
			.setProxyTransporterVid(nasDIDto.getTransporterVid());
		convertCommonData(nasDIDto, dto);
	}

	private NasDiscoveryItemDto toDto(final NasDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final NasDiscoveryItemDto dto = (NasDiscoveryItemDto) new NasDiscoveryItemDto()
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
		dto.setPath(di.getPath())
			.setUsername(di.getUsername())
			.setAdvancedMountOptions(di.getAdvancedMountOptions())
			.setTransporterVid(InventoryTypeService.toVid(di.getTransporterHost()))
			.setFileShareCount(this.gr.getMultipleByAttribute(NasFileShare.class, null, "discoveryItem", di).size());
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

	@Override
	protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		return buildSubtree(entity, null);
	}

	/**
	 * The discovery items, then the groups, each with its shares; with a filter (lower case), only
	 * the shares whose name contains it, and only the containers that keep some.
	 */
	private List<InventoryNode> collectEnvironment(final String filter) throws Exception {
		final List<InventoryNode> result = new ArrayList<>();
		final List<Identifiable> containers = new ArrayList<>(this.gr.getAllSortedByName(NasDiscoveryItem.class));
		containers.addAll(this.gr.getAllSortedByName(NasGroup.class));
		for (final Identifiable container : containers) {
			final InventoryNode node = buildSubtree(container, filter);
			if (filter == null || !node.getChildren().isEmpty()) {
				result.add(node);
			}
		}
		return result;
	}

	private InventoryNode buildSubtree(final Identifiable entity, final String filter) throws Exception {
		final InventoryNode node = this.inventoryNodeService.createWithChildren(entity, new ArrayList<>(5));
		final List<NasFileShare> shares = entity instanceof NasDiscoveryItem ? sharesOf((NasDiscoveryItem) entity)
				: entity instanceof NasGroup ? sharesOf((NasGroup) entity) : Collections.emptyList();
		for (final NasFileShare share : shares) {
			if (filter == null || (share.getName() != null && share.getName().toLowerCase().contains(filter))) {
				node.addChild(this.inventoryNodeService.create(share));
			}
		}
		return node;
	}

	/**
	 * The shares of the discovery item that are in no group.
	 */
	private List<NasFileShare> sharesOf(final NasDiscoveryItem di) {
		final List<NasFileShare> result = new ArrayList<>();
		for (final NasFileShare share : this.gr.<NasFileShare>getMultipleByAttribute(NasFileShare.class, Restriction.NAME_ASC_CI, "discoveryItem", di)) {
			if (share.getNasGroup() == null) {
				result.add(share);
			}
		}
		return result;
	}

	private List<NasFileShare> sharesOf(final NasGroup group) {
		return this.gr.getMultipleByAttribute(NasFileShare.class, Restriction.NAME_ASC_CI, "nasGroup", group);
	}
}
