/*
 * Base for tape events: each constructor reads a tape device, and optionally a cartridge and a
 * job, into the fields the event interfaces expose. The device name and a translated device-type
 * key feed subclass titles and texts, while id, lParam and rParam identify the related entity and
 * relatedVids lists inventory identifiers. The job constructors first run the matching device
 * constructor, then attach job info only when the job is not null.
 */
package com.company.product.services.tape.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

public class AbstractTapeEvent extends AbstractEvent implements ParameterAware, JobAware, RelatedEntityAware {

	/**
	 * Holds an i18n key rather than plain text; every constructor replaces the empty default with
	 * the standalone-drive or library key.
	 */
	protected Object deviceType = "";
	protected String deviceName = "";
	protected Long id = 0L; // Either tape cartridge or tape device, tape cartridge id when available

	private EventJobInfo jobInfo;

	// Related Entity
	protected Long lParam;
	/**
	 * Type UUID of the entity lParam points to: the cartridge type when a cartridge is given,
	 * otherwise the device's standalone-drive or library type.
	 */
	protected Long rParam;
	private String[] relatedVids;

	/**
	 * The device is dereferenced at once, so it must not be null.
	 */
	protected AbstractTapeEvent(final TapeDevice tapeDevice) {
		this.deviceName = tapeDevice.getName();
		this.id = tapeDevice.getId();
		if (isStandaloneDrive(tapeDevice)) {
			this.deviceType = I18nKeyUtils.i18nKey("common.type.tapestandalonedrive");
			this.rParam = ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid();
		} else {
			this.deviceType = I18nKeyUtils.i18nKey("common.type.tapelibrary");
			this.rParam = ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid();
		}
		this.lParam = id;
		setRelatedVids(InventoryTypeService.toVid(tapeDevice));
	}

	/**
	 * A null cartridge gives the same id, rParam and vids as the device-only constructor;
	 * deviceType always describes the device, even when id and rParam describe the cartridge.
	 */
	protected AbstractTapeEvent(final TapeDevice tapeDevice, final TapeCartridge tapeCartridge) {
		this.deviceName = tapeDevice.getName();
		if (tapeCartridge != null) {
			this.id = tapeCartridge.getId();
			this.rParam = ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid();
		} else {
			this.id = tapeDevice.getId();
			this.rParam = isStandaloneDrive(tapeDevice) ? ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid()
					: ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid();
		}
		if (isStandaloneDrive(tapeDevice)) {
			this.deviceType = I18nKeyUtils.i18nKey("common.type.tapestandalonedrive");
		} else {
			this.deviceType = I18nKeyUtils.i18nKey("common.type.tapelibrary");
		}
		// Must follow the id choice above, or it would copy the 0L default; with a cartridge of id
		// 42, lParam becomes 42 and rParam the cartridge type.
		this.lParam = id;
		if (tapeCartridge != null) {
			setRelatedVids(InventoryTypeService.toVid(tapeDevice), InventoryTypeService.toVid(tapeCartridge));
		} else {
			setRelatedVids(InventoryTypeService.toVid(tapeDevice));
		}
	}

	protected AbstractTapeEvent(final Job job, final TapeDevice tapeDevice, final TapeCartridge tapeCartridge) {
		this(tapeDevice, tapeCartridge);
		if (job != null) {
			setJobInfo(EventJobInfo.create(job.getId()));
		}
	}

	protected AbstractTapeEvent(final Job job, final TapeDevice tapeDevice) {
		this(tapeDevice);
		if (job != null) {
			setJobInfo(EventJobInfo.create(job.getId()));
		}
	}

	@Override
	public Long getLParam() {
		return this.lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}

	public EventJobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(EventJobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	@Override
	public String[] getRelatedVids() {
		return relatedVids;
	}

	@Override
	public void setRelatedVids(String... relatedVids) {
		this.relatedVids = relatedVids;
	}

	/**
	 * Any other type, including null, counts as a library.
	 */
	protected boolean isStandaloneDrive(final TapeDevice tapeDevice) {
		return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType();
	}

}
