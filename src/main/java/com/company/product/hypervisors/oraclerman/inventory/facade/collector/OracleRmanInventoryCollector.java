package com.company.product.hypervisors.oraclerman.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.OracleRmanDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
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
 * Inventory collector for Oracle RMAN. A database hangs under its database group when it has one,
 * else under its discovery item (the database server). There is no Oracle tree view, so the
 * collector serves no view; it lists the items and builds the discovery item details.
 */
@Component
public class OracleRmanInventoryCollector extends AbstractGroupedInventoryCollector<TYPE, OracleRmanDiscoveryItem, OracleRmanDatabaseGroup, OracleRmanDatabase> {
	@Autowired private LockService lockService;

	public OracleRmanInventoryCollector() {
		super(TYPE.class, TYPE.ORACLE_RMAN_DISCOVERY_ITEM, OracleRmanDiscoveryItem.class, TYPE.ORACLE_RMAN_DATABASE_GROUP, OracleRmanDatabaseGroup.class, TYPE.ORACLE_RMAN_DATABASE, OracleRmanDatabase.class, "oracleRmanDatabaseGroup");
	}

	@Override
	protected OracleRmanDatabaseGroup groupOf(final OracleRmanDatabase database) {
		return database.getOracleRmanDatabaseGroup();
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
}
