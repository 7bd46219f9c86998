package com.company.product.hypervisors.office365.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants.TYPE;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365GroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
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
 * Inventory collector for Microsoft 365. The tree runs account (discovery item), type groups
 * (Mailboxes, OneDrives, Sites, Teams and their sub groups), then the items; sites hold their
 * subsites and teams their channels. Items without a type group, and the Microsoft 365 groups,
 * hang directly under the account. There is no Microsoft 365 tree view, so the collector serves
 * no view; it lists the items, builds the discovery item details and finds the source account.
 */
@Component
public class Office365InventoryCollector extends AbstractInventoryCollector {
	@Autowired private ExchangeMailboxService exchangeMailboxService;
	@Autowired private OneDriveService oneDriveService;
	@Autowired private SharePointService sharePointService;
	@Autowired private TeamService teamService;
	@Autowired private TeamChannelService teamChannelService;
	@Autowired private Office365GroupService office365GroupService;
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.OFFICE365_DISCOVERY_ITEM, TYPE.OFFICE365_TYPE_GROUP,
				TYPE.OFFICE365_MAILBOX, TYPE.OFFICE365_ONE_DRIVE, TYPE.OFFICE365_SHARE_POINT,
				TYPE.OFFICE365_TEAM, TYPE.OFFICE365_TEAM_CHANNEL, TYPE.OFFICE365_GROUP);
	}

	/**
	 * With a root vid, only the children of that entity's subtree are returned, not the entity
	 * itself. Without one, every account is returned as a full tree.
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
	 * A blank filter behaves like an unrooted collect. Otherwise each matching item is placed
	 * under its real ancestors; ancestors shared by several matches appear once.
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
			for (final Class<? extends Identifiable> clazz : CollectionUtils.<Class<? extends Identifiable>>arl(
					Office365DiscoveryItem.class, ExchangeMailbox.class, OneDrive.class, SharePoint.class,
					Team.class, TeamChannel.class, Office365Group.class)) {
				for (final Identifiable item : gr.searchByPartialName(clazz, filter)) {
					getOrCreateNode(item, root, index);
				}
			}
			sortContainerNodes(root.getChildren());
			return root.getChildren() != null ?
					root.getChildren() : Collections.emptyList();
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * Microsoft 365 items are no virtual machines.
	 */
	@Override
	public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
		return Collections.emptyList();
	}

	/**
	 * The vid of the account that holds the item of the type with the uuid (its guid), or null
	 * when no such item is known.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public String detectSourceAccount(final String nodeType, final String uuid) throws InventoryCollectorException {
		try {
			final TYPE type = parse(nodeType);
			if (type == null) {
				throw new FeatureNotSupportedException();
			}
			final Long accountId;
			switch (type) {
				case OFFICE365_MAILBOX:
					accountId = this.exchangeMailboxService.detectSourceAccount(uuid);
					break;
				case OFFICE365_ONE_DRIVE:
					accountId = this.oneDriveService.detectSourceAccount(uuid);
					break;
				case OFFICE365_SHARE_POINT:
					accountId = this.sharePointService.detectSourceAccount(uuid);
					break;
				case OFFICE365_TEAM:
					accountId = this.teamService.detectSourceAccount(uuid);
					break;
				default:
					throw new FeatureNotSupportedException();
			}
			return accountId == null ? null : InventoryTypeService.toVid(TYPE.OFFICE365_DISCOVERY_ITEM, accountId);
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
					appendTo(rootNode, (Collection)this.gr
						.getAllSortedByName(typeInfo.getClazz()));
				}
			}
			return rootNode;
		}

		final TYPE sourceType = TYPE.valueOf(type);
		final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(sourceType.getTypeName());
		final Identifiable parent = (Identifiable)this.gr.get(typeInfo.getClazz(), id);
		final InventoryNode rootNode = this.inventoryNodeService
			.createWithChildren(parent, new ArrayList<>(5));
		for (final Identifiable child : childrenOf(parent)) {
			if (canInclude(InventoryTypeService.getTypeInfoFromInstance(child).getTypeName(), includeTypes, excludeTypes)) {
				rootNode.addChild(this.inventoryNodeService.create(child));
			}
		}
		return rootNode;
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return Office365DiscoveryItem.class;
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
			return (T)toDto((Office365DiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be an Office365DiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final Office365DiscoveryItemDto o365DIDto = (Office365DiscoveryItemDto)discoveryItem;
		dto.setUsername(o365DIDto.getUsername());
		convertCommonData(o365DIDto, dto);
	}

	private Office365DiscoveryItemDto toDto(final Office365DiscoveryItem di) throws Exception {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final Office365DiscoveryItemDto dto = (Office365DiscoveryItemDto) new Office365DiscoveryItemDto()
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

		final List<String> services = new ArrayList<>();
		if (di.getDiscoveryServices() != null) {
			for (final Office365DiscoveryItem.DISCOVERY_SERVICE service : di.getDiscoveryServices()) {
				services.add(service.name());
			}
		}
		dto.setTenantId(di.getTenantId())
			.setClientId(di.getClientId())
			.setAuthType(di.getAuthType() != null ? di.getAuthType().name() : null)
			.setClientCertificateVid(di.getClientCertificateVid())
			.setUsername(di.getUsername())
			.setDiscoveryServices(services)
			.setPermissionsAutoGranted(di.isPermissionsAutoGranted())
			.setEnabledMfa(di.isEnabledMfa())
			.setMailboxCount(this.exchangeMailboxService.getMailboxCount(di))
			.setOneDriveCount(this.oneDriveService.getOneDriveCount(di))
			.setSharePointCount(this.sharePointService.getTopLevelByDiscoveryItem(di).size())
			.setTeamCount(this.teamService.getTeamCount(di));
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	/**
	 * @return one tree per account, sorted by name
	 */
	private List<InventoryNode> collectEnvironment() throws Exception {
		final List<InventoryNode> result = new ArrayList<>();
		for (final Office365DiscoveryItem di : this.gr.getAllSortedByName(Office365DiscoveryItem.class)) {
			result.add(buildSubtree(di));
		}
		return result;
	}

	/**
	 * The node of the entity with the nodes of all its descendants.
	 */
	private InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final InventoryNode node = this.inventoryNodeService
			.createWithChildren(entity, new ArrayList<>(5));
		for (final Identifiable child : childrenOf(entity)) {
			node.addChild(buildSubtree(child));
		}
		return node;
	}

	/**
	 * The items whose parent is the entity: for an account its top-level type groups, the items
	 * outside any type group and its groups; for a type group its sub groups and items; for a
	 * site its subsites; for a team its channels. Other items have none.
	 */
	private List<Identifiable> childrenOf(final Identifiable entity) throws Exception {
		final List<Identifiable> children = new ArrayList<>();
		if (entity instanceof Office365DiscoveryItem) {
			final Office365DiscoveryItem di = (Office365DiscoveryItem) entity;
			addChildren(children, entity, this.gr.getMultipleByAttribute(Office365TypeGroup.class, Restriction.NAME_ASC_CI, "discoveryItem", di));
			addChildren(children, entity, this.exchangeMailboxService.getByDiscoveryItem(di));
			addChildren(children, entity, this.oneDriveService.getByDiscoveryItem(di));
			addChildren(children, entity, this.sharePointService.getTopLevelByDiscoveryItem(di));
			addChildren(children, entity, this.teamService.getByDiscoveryItem(di));
			addChildren(children, entity, this.office365GroupService.getByDiscoveryItem(di));
		} else if (entity instanceof Office365TypeGroup) {
			final Office365TypeGroup typeGroup = (Office365TypeGroup) entity;
			addChildren(children, entity, this.gr.getMultipleByAttribute(Office365TypeGroup.class, Restriction.NAME_ASC_CI, "parentTypeGroup", typeGroup));
			addChildren(children, entity, this.exchangeMailboxService.getByTypeGroup(typeGroup));
			addChildren(children, entity, this.oneDriveService.getByTypeGroup(typeGroup));
			addChildren(children, entity, this.sharePointService.getTopLevelByTypeGroup(typeGroup));
			addChildren(children, entity, this.teamService.getByTypeGroup(typeGroup));
		} else if (entity instanceof SharePoint) {
			addChildren(children, entity, this.sharePointService.getByParentSite((SharePoint) entity));
		} else if (entity instanceof Team) {
			children.addAll(this.teamChannelService.getByTeam((Team) entity));
		}
		return children;
	}

	/**
	 * Adds those of the items whose parent is the entity itself, not a type group or site below
	 * it.
	 */
	private static void addChildren(final List<Identifiable> children, final Identifiable entity,
			final Collection<? extends Hierarchical> items) {
		if (items == null) {
			return;
		}
		for (final Hierarchical item : items) {
			final Hierarchical parent = item.getParent();
			if (parent != null && CommonUtils.resolveClass(parent) == CommonUtils.resolveClass(entity)
					&& entity.getId().equals(parent.getId())) {
				children.add(item);
			}
		}
	}

	/**
	 * @return the type of the name if it is a Microsoft 365 type, else null
	 */
	private static TYPE parse(final String typeName) {
		try {
			return typeName == null ? null : TYPE.valueOf(typeName);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}
}
