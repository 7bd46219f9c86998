/*
 * Emulates a refresh of one NAS discovery item by writing fixed rows instead of contacting a
 * device. emulateRefresh marks the item as updating and reattaches it. It then resolves the shared
 * group and upserts a CIFS share and an NFS share whose paths embed the item id, and finally sets
 * the item state to OK. Each share is looked up by its path, so a repeated refresh finds the rows
 * an earlier one saved.
 */
package com.company.product.emulation.plugin.nas.discovery;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Refreshes a <b>mock</b> NAS filer: finds-or-creates the default group and one file share per
 * protocol (CIFS / NFS) keyed by its path. Idempotent by path.
 */
@Service
public class NasDiscoveryEmulator {

	@Autowired
	private NasDiscoveryItemService nasDiscoveryItemService;
	@Autowired
	private GenericResolver gr;

	public NasDiscoveryItem emulateRefresh(final NasDiscoveryItem di) {
		try {
			// Status is set on the caller's instance before reattaching; every later step works on
			// the attached copy returned by the resolver.
			this.nasDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
			final NasDiscoveryItem attached = this.gr.reattach(di);

			final NasGroup group = findDefaultGroup();
			// For item id 7 the Java literal yields the path \\emu-nas-7\cifs-share, and the NFS
			// call below yields emu-nas-7:/exports/nfs-share.
			findOrCreateShare(attached, group, NasFileShare.CONNECTION_TYPE.CIFS,
					"\\\\emu-nas-" + attached.getId() + "\\cifs-share");
			findOrCreateShare(attached, group, NasFileShare.CONNECTION_TYPE.NFS,
					"emu-nas-" + attached.getId() + ":/exports/nfs-share");

			return this.nasDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
		} catch (final NasDiscoveryItemServiceException e) {
			// The checked service exception is rethrown unchecked, so callers of emulateRefresh
			// need not declare it.
			throw new RuntimeException(e);
		}
	}

	private NasGroup findDefaultGroup() {
		// The group is looked up by id 1, not by name; a new group is saved only when that lookup
		// returns null.
		final NasGroup existing = this.gr.getSingleByAttribute(NasGroup.class, Restriction.NAME_ASC_CI,
				new Object[] { "id", 1L });
		if (existing != null)
			return existing;
		final NasGroup group = new NasGroup().setName("All File Share");
		return this.gr.save(group);
	}

	private NasFileShare findOrCreateShare(final NasDiscoveryItem di, final NasGroup group,
			final NasFileShare.CONNECTION_TYPE type, final String path) {
		// One timestamp is taken before the lookup, so a new share gets equal added and updated
		// values.
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final NasFileShare existing = this.gr.getSingleByAttribute(NasFileShare.class, Restriction.NAME_ASC_CI,
				new Object[] { "path", path });
		// An existing share has only its updated time and condition refreshed; its type, group,
		// name and capacity stay as first stored.
		if (existing != null) {
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return this.gr.save(existing);
		}
		final NasFileShare share = new NasFileShare().setDiscoveryItem(di).setNasGroup(group)
				.setConnectionType(type)
				.setName(type.name().toLowerCase() + " share " + di.getId())
				.setPath(path).setCapacity(214610997248L)
				.setAdded(now).setUpdated(now);
		share.setCondition(Hierarchical.CONDITION.NORMAL);
		return this.gr.save(share);
	}
}
