/*
 * Builds one non-transient event summarising every VME VM skipped in a discovery pass. The title
 * carries the total count of skipped VMs. The description names the first few VMs with their
 * resolved reason text, and when more remain it wraps that list in a second message that also
 * states how many were left out. The item's id and inventory type UUID are the two parameters.
 */
package com.company.product.hypervisors.vme.discovery.core.event;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Alarm for VME VMs that were skipped during discovery.
 * Text is built from the collected skip list.
 */
@EventObject(uuid = "4028F381565B745401565B7CBVME0004", id = "vme.discovery.vm.skipped", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING },
		unique = true)
public class VmeVmSkippedAlarm extends AbstractEvent implements ParameterAware {

	/** Severity of this alarm. */
	public static final PlatformEventConstants.SEVERITY SEVERITY_LEVEL = PlatformEventConstants.SEVERITY.ERROR;

	// Caps how many VMs are named in the description; the count in the title is not capped.
	private static final int MAX_LISTED = 5;

	private final Long lParam;
	private final Long rParam;

	public VmeVmSkippedAlarm(VmeDiscoveryItem di, List<VmeSkippedVm> skipped) {
		super();
		setL7Title("vme.event.vm.skipped.title", String.valueOf(skipped.size()));
		setL7Description("vme.event.vm.skipped.text", describe(skipped));
		this.lParam = di.getId();
		this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
	}

	/**
	 * Builds the event body, listing up to {@link #MAX_LISTED} skipped VMs
	 * with the L7-resolved reason and the count of the remaining ones.
	 */
	private static String describe(List<VmeSkippedVm> skipped) {
		// Each entry renders as the quoted VM name followed by its reason text in parentheses, and
		// entries are joined with commas; a null name is printed as null.
		String listed = skipped.stream().limit(MAX_LISTED)
				.map(vm -> "\"" + vm.getVmName() + "\" (" + Lang.get(vm.getReason().getL7Key()) + ")")
				.collect(Collectors.joining(", "));
		// This is never negative. With 7 skipped VMs it gives 7 - 5 = 2, and the "more" message is
		// used. With 3 it gives 0, and the plain list is returned. An empty list yields an empty
		// description.
		int remaining = skipped.size() - Math.min(skipped.size(), MAX_LISTED);
		return remaining > 0 
				? Lang.get("vme.event.vm.skipped.text.more", listed, String.valueOf(remaining)) : listed;
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}

}
