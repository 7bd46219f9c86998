package com.company.product.hypervisors.vme.discovery.core.event;

/** One VM skipped during discovery, with its cause. */
public final class VmeSkippedVm {

	/**
	 * No null checks are made. VmeVmSkippedAlarm reads the reason of each listed VM, so a null
	 * reason fails there.
	 */
	private final String vmName;
	private final Long instanceId;
	private final VmeSkipReason reason;

	public VmeSkippedVm(String vmName, Long instanceId, VmeSkipReason reason) {
		this.vmName = vmName;
		this.instanceId = instanceId;
		this.reason = reason;
	}

	public String getVmName() {
		return vmName;
	}

	public Long getInstanceId() {
		return instanceId;
	}

	/** Why this VM was skipped. */
	public VmeSkipReason getReason() {
		return reason;
	}

}
