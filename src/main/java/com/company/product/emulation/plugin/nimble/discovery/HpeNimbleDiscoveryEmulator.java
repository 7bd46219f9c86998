/*
 * Emulates a refresh of one storage discovery item by ensuring a single volume row exists for it,
 * keyed by an API id built from the item id. emulateRefresh moves the item to updating through the
 * CRUD operation, reattaches it, upserts the volume and then sets the state to OK, returning
 * nothing to the caller.
 */
package com.company.product.emulation.plugin.nimble.discovery;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Refreshes a <b>mock</b> HPE Nimble API: finds-or-creates a Nimble volume keyed by its generated
 * API id. Re-discovery reuses the existing row rather than duplicating it.
 */
@Service
public class HpeNimbleDiscoveryEmulator {

	@Autowired
	private CrudDiscoveryItemOperation crudOperation;
	@Autowired
	private GenericResolver gr;

	public void emulateRefresh(final HpeNimbleDiscoveryItem di) {
		try {
			// The status change goes through the caller's instance; the upsert and final state
			// change use the reattached copy.
			this.crudOperation.changeDiscoveryItemStatus(di, HpeNimbleStateInfo.STATUS.UPDATING);
			final HpeNimbleDiscoveryItem attached = this.gr.reattach(di);

			findOrCreateVolume(attached);

			this.crudOperation.changeDiscoveryItemState(attached, Stateful.STATE.OK);
		} catch (final HpeNimbleDiscoveryException e) {
			// The checked discovery exception is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private HpeNimbleVolume findOrCreateVolume(final HpeNimbleDiscoveryItem di) {
		final String apiVolumeId = "emu-nimble-vol-" + di.getId();
		final HpeNimbleVolume existing = this.gr.getSingleByAttribute(HpeNimbleVolume.class, Restriction.NAME_ASC_CI,
				new Object[] { "apiVolumeId", apiVolumeId });
		// An existing volume is returned untouched and is not saved again.
		if (existing != null)
			return existing;

		// The name reuses the API id string, so item id 3 gives emu-nimble-vol-3 for both; the
		// serial is EMU plus the id padded to 20 digits.
		final HpeNimbleVolume volume = new HpeNimbleVolume().setDiscoveryItem(di).setApiVolumeId(apiVolumeId)
				.setName("emu-nimble-vol-" + di.getId())
				.setSerialNumber(String.format("EMU%020d", di.getId())).setSnapshotCount(0);
		return this.gr.save(volume);
	}
}
