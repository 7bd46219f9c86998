package com.company.product.hypervisors.aws.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.aws.constants.AwsConstants.TYPE;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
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
 * Inventory collector for AWS. The tree runs account (discovery item), region, EC2 instance; a
 * region also holds its AMIs, buckets, availability zones, VPCs (with their subnets), security
 * groups, key pairs and tags, and an instance its volumes and network interfaces. There is no AWS
 * tree view, so the collector serves no view; it lists the items and builds the discovery item
 * details.
 */
@Component
public class AwsInventoryCollector extends AbstractTreeInventoryCollector {
	@Autowired private LockService lockService;

	/**
	 * The kinds of children of an item: the child type, its class and the attribute that points
	 * to the parent.
	 */
	private record ChildKind(TYPE type, Class<? extends Hierarchical> clazz, String parentAttribute) {
	}

	private static final Map<Class<?>, List<ChildKind>> CHILD_KINDS = Map.of(
			AwsDiscoveryItem.class, List.of(new ChildKind(TYPE.AWS_REGION, Region.class, "discoveryItem")),
			Region.class, List.of(
					new ChildKind(TYPE.AWS_EC2INSTANCE, Ec2Instance.class, "region"),
					new ChildKind(TYPE.AWS_AMI, Ami.class, "region"),
					new ChildKind(TYPE.AWS_BUCKET, Bucket.class, "region"),
					new ChildKind(TYPE.AWS_AVAILABILITY_ZONE, AvailabilityZone.class, "region"),
					new ChildKind(TYPE.AWS_VPC, Vpc.class, "region"),
					new ChildKind(TYPE.AWS_SECURITY_GROUP, SecurityGroup.class, "region"),
					new ChildKind(TYPE.AWS_KEY_PAIR, KeyPair.class, "region"),
					new ChildKind(TYPE.AWS_TAG, Tag.class, "region")),
			Vpc.class, List.of(new ChildKind(TYPE.AWS_SUBNET, Subnet.class, "vpc")),
			Ec2Instance.class, List.of(
					new ChildKind(TYPE.AWS_VOLUME, Volume.class, "ec2Instance"),
					new ChildKind(TYPE.AWS_NETWORK_INTERFACE, NetworkInterface.class, "ec2Instance")));

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.AWS_DISCOVERY_ITEM, TYPE.AWS_REGION, TYPE.AWS_EC2INSTANCE,
				TYPE.AWS_AMI, TYPE.AWS_VOLUME, TYPE.AWS_BUCKET, TYPE.AWS_AVAILABILITY_ZONE, TYPE.AWS_VPC,
				TYPE.AWS_SUBNET, TYPE.AWS_SECURITY_GROUP, TYPE.AWS_KEY_PAIR, TYPE.AWS_NETWORK_INTERFACE, TYPE.AWS_TAG);
	}

	/**
	 * A blank filter behaves like an unrooted collect. Otherwise each matching account, region and
	 * instance is placed under its real ancestors; ancestors shared by several matches appear once.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			return searchUnderAncestors(request.getFilter(), AwsDiscoveryItem.class, Region.class, Ec2Instance.class);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * The EC2 instances of the account, the region or the instance itself.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws InventoryCollectorException {
		try {
			final List<Ec2Instance> instances = new ArrayList<>();
			switch (TYPE.valueOf(type)) {
				case AWS_DISCOVERY_ITEM:
					for (final Region region : this.gr.<Region>getMultipleByAttribute(Region.class, Restriction.NAME_ASC_CI,
							"discoveryItem", this.gr.get(AwsDiscoveryItem.class, id))) {
						instances.addAll(this.gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "region", region));
					}
					break;
				case AWS_REGION:
					instances.addAll(this.gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI,
							"region", this.gr.get(Region.class, id)));
					break;
				case AWS_EC2INSTANCE:
					instances.add(this.gr.get(Ec2Instance.class, id));
					break;
				default:
					throw new FeatureNotSupportedException();
			}
			final List<InventoryNode> result = new ArrayList<>(instances.size());
			for (final Ec2Instance instance : instances) {
				result.add(this.inventoryNodeService.create(instance));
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
		return AwsDiscoveryItem.class;
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((AwsDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be an AwsDiscoveryItemDto, such as one built by convertToDIDto. The
	 * account's access key stands for its user name.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final AwsDiscoveryItemDto awsDIDto = (AwsDiscoveryItemDto)discoveryItem;
		dto.setUsername(awsDIDto.getAccessKey());
		convertCommonData(awsDIDto, dto);
	}

	private AwsDiscoveryItemDto toDto(final AwsDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final AwsDiscoveryItemDto dto = (AwsDiscoveryItemDto) new AwsDiscoveryItemDto()
			.setVid(InventoryTypeService.toVid(di))
			.setName(di.getName())
			.setState(DtoHelperService.convertTo(STATE.class, di.getState()))
			.setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, si.getStatus()))
			.setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
			.setPreventModification(di.getPreventModification())
			.setLocked(locked)
			.setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
			.setWasEdited(si.getChangeStatus() == StateInfo.CHANGE_STATUS.CHANGE_PENDING)
			.setProgress(si.getProgress());
		final List<Region> regions = this.gr.getMultipleByAttribute(Region.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
		int instanceCount = 0;
		for (final Region region : regions) {
			instanceCount += this.gr.getMultipleByAttribute(Ec2Instance.class, null, "region", region).size();
		}
		dto.setAccessKey(di.getAccessKey())
			.setAccountId(di.getAccountId())
			.setSubType(di.getType() != null ? di.getType().name() : null)
			.setRegionCount(regions.size())
			.setInstanceCount(instanceCount);
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	/**
	 * The hierarchy is account, region, instance; instances are leaves without a child list.
	 */
	@Override
	protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final InventoryNode node = this.inventoryNodeService
			.createWithChildren(entity, new ArrayList<>(5));
		if (entity instanceof AwsDiscoveryItem) {
			for (final Region region : this.gr.<Region>getMultipleByAttribute(Region.class, Restriction.NAME_ASC_CI, "discoveryItem", entity)) {
				node.addChild(buildSubtree(region));
			}
		} else if (entity instanceof Region) {
			for (final Ec2Instance instance : this.gr.<Ec2Instance>getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "region", entity)) {
				node.addChild(this.inventoryNodeService.create(instance));
			}
		}
		return node;
	}
}
