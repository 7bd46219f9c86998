package com.company.product.hypervisors.vme.discovery.core.operations.refresh;

import com.company.product.hypervisors.vme.discovery.core.event.VmeSkipReason;
import com.company.product.hypervisors.vme.discovery.core.event.VmeSkippedVm;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.GroupDto;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.service.VmeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Shared working state for the VME refresh call chain. NOT Spring-managed (no
 * {@code @Component}).
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmeRefreshContext {

	//
	// Constructor inputs — captured at construction, read-only thereafter.
	//
	private final VmeDiscoveryItem discoveryItem;
	private final VmeService service;
	private final DateTime timestamp;

	//
	// Mutable working state.
	//
	private VmeCloud cloud;
	private List<DataStoreDto> datastores;
	private List<NetworkDto> networks;
	private List<GroupDto> groups;
	/** Morpheus zone id → {@code VmeCloud}. */
	private final Map<Long, VmeCloud> cloudsByMorpheusZoneId = new HashMap<>();

	//
	// Accumulating stats.
	//
	private int cloudsScanned;
	private int cloudsSkipped;
	private int cloudsIncremental;

	/** Skipped-VM events accumulated during the refresh. */
	private final List<VmeSkippedVm> skippedVms = new ArrayList<>();

	/** Set when the manager is lost during the refresh. */
	private volatile Throwable managerLost;

	//
	// Counter helpers.
	//

	public void recordCloudScanned() {
		cloudsScanned++;
	}

	public void recordCloudSkipped() {
		cloudsSkipped++;
	}

	public void recordCloudIncremental() {
		cloudsIncremental++;
	}

	/** Returns 1 if the skip reason invalidates the scan, 0 otherwise. */
	public int recordSkippedVm(String vmName, Long instanceId, VmeSkipReason reason) {
		skippedVms.add(new VmeSkippedVm(vmName, instanceId, reason));
		// Every skip is recorded. Callers can sum the results to count scan-invalidating skips:
		// three skips with one invalidating reason add up to 1.
		return reason.invalidatesScan() ? 1 : 0;
	}

	public VmeRefreshContext(VmeDiscoveryItem discoveryItem, VmeService service, DateTime timestamp) {
		this.discoveryItem = discoveryItem;
		this.service = service;
		this.timestamp = timestamp;
	}

}
