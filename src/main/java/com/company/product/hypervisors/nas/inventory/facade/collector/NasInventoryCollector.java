package com.company.product.hypervisors.nas.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.hypervisors.nas.constants.NasConstants.TYPE;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractGroupedInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.util.lock.LockService;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory collector for NAS. A file share hangs under its NAS group when it has one, else under
 * its discovery item (the share location). There is no NAS tree view, so the collector serves no
 * view; it lists the items and builds the discovery item details.
 */
@Component
public class NasInventoryCollector extends AbstractGroupedInventoryCollector<TYPE, NasDiscoveryItem, NasGroup, NasFileShare> {
	@Autowired private LockService lockService;

	public NasInventoryCollector() {
		super(TYPE.class, TYPE.NAS_DISCOVERY_ITEM, NasDiscoveryItem.class, TYPE.NAS_GROUP, NasGroup.class, TYPE.FILE_SHARE, NasFileShare.class, "nasGroup");
	}

	@Override
	protected NasGroup groupOf(final NasFileShare share) {
		return share.getNasGroup();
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
}
