package com.company.product.hypervisors.nutanix.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.nutanix.discovery.dto.NutanixDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants.TYPE;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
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
 * Inventory collector for Nutanix AHV. The tree runs discovery item, cluster, virtual machine; a
 * cluster also holds its hosts and storage containers, and the discovery item its networks. There
 * is no Nutanix tree view, so the collector serves no view; it lists the items and builds the
 * discovery item details.
 */
@Component
public class NutanixInventoryCollector extends AbstractTreeInventoryCollector {
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.NUTANIX_VM, TYPE.NUTANIX_HOST, TYPE.NUTANIX_CLUSTER,
				TYPE.NUTANIX_DISCOVERY_ITEM, TYPE.NUTANIX_STORAGE, TYPE.NUTANIX_NETWORK);
	}

	/**
	 * A blank filter behaves like an unrooted collect. Otherwise each matching cluster, host and
	 * VM is placed under its real ancestors; ancestors shared by several matches appear once.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			return searchUnderAncestors(request.getFilter(), NutanixDiscoveryItem.class, NutanixCluster.class, NutanixHost.class, VirtualMachine.class);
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
				case NUTANIX_DISCOVERY_ITEM:
					for (final NutanixCluster cluster : clustersOf(this.gr.get(NutanixDiscoveryItem.class, id))) {
						vms.addAll(vmsOf(cluster));
					}
					break;
				case NUTANIX_CLUSTER:
					vms.addAll(vmsOf(this.gr.get(NutanixCluster.class, id)));
					break;
				case NUTANIX_HOST:
					vms.addAll(this.gr.<VirtualMachine>getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
							"currentHost", this.gr.get(NutanixHost.class, id)));
					break;
				case NUTANIX_VM:
					vms.add(this.gr.get(VirtualMachine.class, id));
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
			return listAll(includeTypes, TYPE.class);
		}

		final InventoryNode rootNode;
		switch (TYPE.valueOf(type)) {
			case NUTANIX_DISCOVERY_ITEM:
				final NutanixDiscoveryItem di = this.gr.get(NutanixDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
				if (canInclude(TYPE.NUTANIX_CLUSTER, includeTypes, excludeTypes)) {
					appendTo(rootNode, clustersOf(di));
				}
				if (canInclude(TYPE.NUTANIX_NETWORK, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "discoveryItem", di));
				}
				break;
			case NUTANIX_CLUSTER:
				final NutanixCluster cluster = this.gr.get(NutanixCluster.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
				if (canInclude(TYPE.NUTANIX_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, hostsOf(cluster));
				}
				if (canInclude(TYPE.NUTANIX_VM, includeTypes, excludeTypes)) {
					appendTo(rootNode, vmsOf(cluster));
				}
				if (canInclude(TYPE.NUTANIX_STORAGE, includeTypes, excludeTypes)) {
					appendTo(rootNode, this.gr.getMultipleByAttribute(StorageContainer.class, Restriction.NAME_ASC_CI, "cluster", cluster));
				}
				break;
			case NUTANIX_VM:
				final VirtualMachine vm = this.gr.get(VirtualMachine.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(vm, new ArrayList<>(5));
				if (canInclude(TYPE.NUTANIX_DISK, includeTypes, excludeTypes) && vm.getVirtualDisks() != null) {
					appendTo(rootNode, vm.getVirtualDisks());
				}
				if (canInclude(TYPE.NUTANIX_NIC, includeTypes, excludeTypes) && vm.getVirtualNics() != null) {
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
		return NutanixDiscoveryItem.class;
	}

	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			return (T)toDto((NutanixDiscoveryItem)discoveryItem);
		} catch (final Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * discoveryItem must be a NutanixDiscoveryItemDto, such as one built by convertToDIDto.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
		final NutanixDiscoveryItemDto nutanixDIDto = (NutanixDiscoveryItemDto)discoveryItem;
		dto.setHost(nutanixDIDto.getHost())
			.setUsername(nutanixDIDto.getUsername())
			.setPort(nutanixDIDto.getPort())
			.setProxyTransporterVid(nutanixDIDto.getProxyTransporterVid())
			.setClusterCount(nutanixDIDto.getClusterCount());
		convertCommonData(nutanixDIDto, dto);
	}

	private NutanixDiscoveryItemDto toDto(final NutanixDiscoveryItem di) {
		final boolean locked = this.lockService.isLocked(di);
		final StateInfo si = di.getStateInfo();
		final NutanixDiscoveryItemDto dto = (NutanixDiscoveryItemDto) new NutanixDiscoveryItemDto()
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

		final List<NutanixCluster> clusters = clustersOf(di);
		int hostCount = 0;
		int vmCount = 0;
		for (final NutanixCluster cluster : clusters) {
			hostCount += hostsOf(cluster).size();
			vmCount += vmsOf(cluster).size();
		}
		dto.setHost(di.getHost())
			.setPort(di.getPort())
			.setUsername(di.getUsername())
			.setProxyTransporterVid(di.getProxyTransporterVid())
			.setSubType(di.getType() != null ? di.getType().name() : null)
			.setTargetVid(InventoryTypeService.toVid(di))
			.setClusterCount(clusters.size())
			.setHostCount(hostCount)
			.setVmCount(vmCount);
		final Alert alert = si.getAlert();
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(alert.getTitle())
				.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	/**
	 * The hierarchy is discovery item, cluster, VM; VMs are leaves without a child list.
	 */
	@Override
	protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
		final InventoryNode node = this.inventoryNodeService
			.createWithChildren(entity, new ArrayList<>(5));
		if (entity instanceof NutanixDiscoveryItem) {
			for (final NutanixCluster cluster : clustersOf((NutanixDiscoveryItem) entity)) {
				node.addChild(buildSubtree(cluster));
			}
		} else if (entity instanceof NutanixCluster) {
			for (final VirtualMachine vm : vmsOf((NutanixCluster) entity)) {
				node.addChild(this.inventoryNodeService.create(vm));
			}
		}
		return node;
	}

	private List<NutanixCluster> clustersOf(final NutanixDiscoveryItem di) {
		return this.gr.getMultipleByAttribute(NutanixCluster.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
	}

	private List<NutanixHost> hostsOf(final NutanixCluster cluster) {
		return this.gr.getMultipleByAttribute(NutanixHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
	}

	private List<VirtualMachine> vmsOf(final NutanixCluster cluster) {
		return this.gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "cluster", cluster);
	}
}
