package com.company.product.hypervisors.vme.discovery.core.event;

/**
 * Reasons a discovered VME VM may be skipped.
 *
 * <p>
 * Each reason carries an L7 key (resolved when formatting the event text)
 * and whether a skip with this cause invalidates the scan result
 * ({@link #invalidatesScan()}).
 * </p>
 */
public enum VmeSkipReason {

	/**
	 * A new constant needs an L7 key and a choice of whether its skips make the scan result
	 * unreliable.
	 */
	NO_RESOLVABLE_HOST("vme.event.vm.skipped.reason.no.host", true),

	UNMATCHED_RECORD("vme.event.vm.skipped.reason.unmatched.record", true),

	/**
	 * This is the only reason whose skips leave the scan result reliable.
	 */
	NO_INSTANCE_REFERENCE("vme.event.vm.skipped.reason.no.instance", false),

	INTERNAL_ERROR("vme.event.vm.skipped.reason.internal.error", true);

	private final String l7Key;
	private final boolean invalidatesScan;

	VmeSkipReason(String l7Key, boolean invalidatesScan) {
		this.l7Key = l7Key;
		this.invalidatesScan = invalidatesScan;
	}

	/** {@code true} if a skip with this cause makes the whole scan result unreliable. */
	public boolean invalidatesScan() {
		return invalidatesScan;
	}

	/** L7 key of the human-readable reason. */
	public String getL7Key() {
		return l7Key;
	}

}
