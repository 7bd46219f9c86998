/*
 * Emulates a refresh of one storage discovery item by ensuring one volume row and one LUN row
 * exist, with API ids derived from the item id. emulateRefresh sets the item to updating,
 * reattaches it, runs both upserts against the attached copy and then sets the state to OK.
 * Because the lookups use the generated API ids, a second refresh finds the rows the first one
 * saved.
 */
package com.company.product.emulation.plugin.netapp.discovery;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppVolume;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Refreshes a <b>mock</b> NetApp API: finds-or-creates a NetApp volume and LUN keyed by their
 * generated API ids. Re-discovery reuses existing rows rather than duplicating them.
 */
@Service
public class NetAppDiscoveryEmulator {

	@Autowired
	private NetAppDiscoveryItemService netAppDiscoveryItemService;
	@Autowired
	private GenericResolver gr;

	public NetAppDiscoveryItem emulateRefresh(final NetAppDiscoveryItem di) {
		try {
			// Status is changed on the caller's instance; both upserts below use the reattached
			// item instead.
			this.netAppDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
			final NetAppDiscoveryItem attached = this.gr.reattach(di);

			findOrCreateVolume(attached);
			findOrCreateLun(attached);

			return this.netAppDiscoveryItemService.setState(attached, Stateful.STATE.OK);
		} catch (final NetAppDiscoveryItemServiceException e) {
			// The checked service exception is rethrown unchecked, so callers need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	private NetAppVolume findOrCreateVolume(final NetAppDiscoveryItem di) {
		final String apiVolumeId = "emu-netapp-vol-" + di.getId();
		final NetAppVolume existing = this.gr.getSingleByAttribute(NetAppVolume.class, Restriction.NAME_ASC_CI,
				new Object[] { "apiVolumeId", apiVolumeId });
		// An existing volume is returned as it is, with no save and no timestamp change.
		if (existing != null)
			return existing;

		final NetAppVolume volume = new NetAppVolume().setDiscoveryItem(di).setApiVolumeId(apiVolumeId)
				.setName("emu_netapp_volume_" + di.getId()).setState("online").setSnapshotCount(0);
		return this.gr.save(volume);
	}

	private NetAppLun findOrCreateLun(final NetAppDiscoveryItem di) {
		final String apiLunId = "emu-netapp-lun-" + di.getId();
		final NetAppLun existing = this.gr.getSingleByAttribute(NetAppLun.class, Restriction.NAME_ASC_CI,
				new Object[] { "apiLunId", apiLunId });
		// As with the volume, an existing LUN is returned without being saved again.
		if (existing != null)
			return existing;

		final NetAppLun lun = new NetAppLun().setDiscoveryItem(di).setApiLunId(apiLunId)
				.setName("emu_netapp_lun_" + di.getId()).setSvmId("emu-netapp-svm-" + di.getId())
				.setSerialNumber(String.format("EMU%020d", di.getId()));
		return this.gr.save(lun);
	}
}
