package com.company.product.hypervisors.hyperv.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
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
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory collector for Hyper-V. The tree runs discovery item (a server or a failover cluster),
 * cluster, host, virtual machine; a standalone host hangs directly under its discovery item. The
 * tenant inventory tree shows it under the Hyper-V infrastructure node; the collector also lists the
 * items and builds the discovery item details.
 */
@Component
public class HypervInventoryCollector extends AbstractTreeInventoryCollector {
	@Autowired private LockService lockService;

	@Override
	public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
		return CollectionUtils.arl(INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE);
	}

	@Override
	protected ApiConstants.VIRTUAL_NODE getInfrastructureNode() {
		return ApiConstants.VIRTUAL_NODE.HYPERV_INFRASTRUCTURE;
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		return CollectionUtils.arl(TYPE.HYPERV_VM, TYPE.HYPERV_HOST, TYPE.HYPERV_CLUSTER,
				TYPE.HYPERV_DISCOVERY_ITEM, TYPE.HYPERV_PATH, TYPE.HYPERV_NETWORK);
	}

	/**
	 * A blank filter behaves like an unrooted collect. Otherwise each matching cluster, host and
	 * VM is placed under its real ancestors; ancestors shared by several matches appear once.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
		try {
			return searchUnderAncestors(request.getFilter(), HypervDiscoveryItem.class, HypervCluster.class, HypervHost.class, VirtualMachine.class);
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
					for (final HypervHost host : hostsOf(this.gr.get(HypervDiscoveryItem.class, id))) {
						vms.addAll(vmsOf(host));
					}
					break;
				case HYPERV_CLUSTER:
					for (final HypervHost host : hostsOf(this.gr.get(HypervCluster.class, id))) {
						vms.addAll(vmsOf(host));
					}
					break;
				case HYPERV_HOST:
					vms.addAll(vmsOf(this.gr.get(HypervHost.class, id)));
					break;
				case HYPERV_VM:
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
			case HYPERV_DISCOVERY_ITEM:
				final HypervDiscoveryItem di = this.gr.get(HypervDiscoveryItem.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
				if (canInclude(TYPE.HYPERV_CLUSTER, includeTypes, excludeTypes)) {
					appendTo(rootNode, clustersOf(di));
				}
				if (canInclude(TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, standaloneHostsOf(di));
				}
				break;
			case HYPERV_CLUSTER:
				final HypervCluster cluster = this.gr.get(HypervCluster.class, id);
				rootNode = this.inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
				if (canInclude(TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
					appendTo(rootNode, hostsOf(cluster));
				}
				break;
			case HYPERV_HOST:
				final HypervHost host = this.gr.get(HypervHost.class, id);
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
				final VirtualMachine vm = this.gr.get(VirtualMachine.class, id);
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

	/**
	 * The hierarchy is discovery item, cluster, host, VM; VMs are leaves without a child list.
	 */
	@Override
	protected InventoryNode buildSubtree(final Identifiable entity) throws Exception {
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
}
