package com.company.product.hypervisors.oraclerman.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.OracleRmanDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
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
 * Inventory collector for Oracle RMAN. A database hangs under its database group when it has one,
 * else under its discovery item (the database server). There is no Oracle tree view, so the
 * collector serves no view; it lists the items and builds the discovery item details.
 */
@Component
public class OracleRmanInventoryCollector extends AbstractTreeInventoryCollector {
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.ORACLE_RMAN_DISCOVERY_ITEM, TYPE.ORACLE_RMAN_DATABASE_GROUP, TYPE.ORACLE_RMAN_DATABASE);
	}

	/**
	 * The discovery items and groups that hold databases whose name contains the filter, each
	 * with those databases only; a blank filter gives everything.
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
	 * Oracle databases are no virtual machines.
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
			case ORACLE_RMAN_DISCOVERY_ITEM:
				final OracleRmanDiscoveryItem di = (OracleRmanDiscoveryItem)this.gr.get(OracleRmanDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
				if (canInclude(TYPE.ORACLE_RMAN_DATABASE, includeTypes, excludeTypes)) {
					appendTo(rootNode, databasesOf(di));
				}
				break;
			case ORACLE_RMAN_DATABASE_GROUP:
				final OracleRmanDatabaseGroup group = (OracleRmanDatabaseGroup)this.gr.get(OracleRmanDatabaseGroup.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
				if (canInclude(TYPE.ORACLE_RMAN_DATABASE, includeTypes, excludeTypes)) {
					appendTo(rootNode, databasesOf(group));
				}
				break;
			case ORACLE_RMAN_DATABASE:
				rootNode = this.inventoryNodeService.createWithChildren(
						(OracleRmanDatabase)this.gr.get(OracleRmanDatabase.class, id), new ArrayList<>(0));
				break;
			default:
				throw new FeatureNotSupportedException();
		}
		return rootNode;
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return OracleRmanDiscoveryItem.class;
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((OracleRmanDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be an OracleRmanDiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final OracleRmanDiscoveryItemDto rmanDIDto = (OracleRmanDiscoveryItemDto)discoveryItem;
		dto.setHost(rmanDIDto.getHost())
			.setUsername(rmanDIDto.getOsUsername())
			.setPort(rmanDIDto.getSshPort());
		convertCommonData(rmanDIDto, dto);
	}

	private OracleRmanDiscoveryItemDto toDto(final OracleRmanDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final OracleRmanDiscoveryItemDto dto = (OracleRmanDiscoveryItemDto) new OracleRmanDiscoveryItemDto()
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
			.setDatabaseSid(di.getDatabaseSid())
			.setOracleHome(di.getOracleHome())
			.setOsUsername(di.getOsUsername())
			.setDbUsername(di.getDbUsername())
			.setSubType(di.getType() != null ? di.getType().name() : null)
			.setDatabaseCount(this.gr.getMultipleByAttribute(OracleRmanDatabase.class, null, "discoveryItem", di).size());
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
	 * The discovery items, then the groups, each with its databases; with a filter (lower case), only
	 * the databases whose name contains it, and only the containers that keep some.
	 */
	private List<InventoryNode> collectEnvironment(final String filter) throws Exception {
		final List<InventoryNode> result = new ArrayList<>();
		final List<Identifiable> containers = new ArrayList<>(this.gr.getAllSortedByName(OracleRmanDiscoveryItem.class));
		containers.addAll(this.gr.getAllSortedByName(OracleRmanDatabaseGroup.class));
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
		final List<OracleRmanDatabase> databases = entity instanceof OracleRmanDiscoveryItem ? databasesOf((OracleRmanDiscoveryItem) entity)
				: entity instanceof OracleRmanDatabaseGroup ? databasesOf((OracleRmanDatabaseGroup) entity) : Collections.emptyList();
		for (final OracleRmanDatabase database : databases) {
			if (filter == null || (database.getName() != null && database.getName().toLowerCase().contains(filter))) {
				node.addChild(this.inventoryNodeService.create(database));
			}
		}
		return node;
	}

	/**
	 * The databases of the discovery item that are in no group.
	 */
	private List<OracleRmanDatabase> databasesOf(final OracleRmanDiscoveryItem di) {
		final List<OracleRmanDatabase> result = new ArrayList<>();
		for (final OracleRmanDatabase database : this.gr.<OracleRmanDatabase>getMultipleByAttribute(OracleRmanDatabase.class, Restriction.NAME_ASC_CI, "discoveryItem", di)) {
			if (database.getOracleRmanDatabaseGroup() == null) {
				result.add(database);
			}
		}
		return result;
	}

	private List<OracleRmanDatabase> databasesOf(final OracleRmanDatabaseGroup group) {
		return this.gr.getMultipleByAttribute(OracleRmanDatabase.class, Restriction.NAME_ASC_CI, "oracleRmanDatabaseGroup", group);
	}
}
