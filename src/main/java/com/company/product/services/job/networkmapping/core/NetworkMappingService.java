/*
 * Manages network mappings: it creates or updates them from a save request, checks and performs
 * removal, searches and deletes by network vid, and gathers the mappings referenced by a set of
 * jobs. Each public method wraps any Throwable in NetworkMappingManagementException, so callers
 * deal with one checked exception type. save runs its body inside gr.write and passes the id out
 * through a one-element array. Target and test sides follow one rule: vid and VLAN settings are
 * kept only when that side's type is NETWORK, and a VLAN id only in SET mode.
 */
package com.company.product.services.job.networkmapping.core;

import com.company.product.api.services.job.networkmapping.NetworkMappingManagementException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.networkmapping.core.call.SaveNetworkMappingRequest;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NetworkMappingService {
	@Autowired
	private GenericResolver gr;
	@Autowired
	private JobService jobService;

	// ---------------------------------------------------------------------------------------------------------------

	public Long save(SaveNetworkMappingRequest request) throws NetworkMappingManagementException {
		try {
			// Local variables captured by the lambda must be effectively final, so a one-element
			// array carries the saved id back out of gr.write.
			var result = new Long[1];

			gr.write(() -> {
				// A request without a valid id creates a mapping and stamps its added time;
				// otherwise the stored mapping is loaded and keeps its added time.
				boolean isNew = !ValidationUtils.isValidId(request.getId());
				var networkMapping = isNew ? new NetworkMapping() : gr.get(NetworkMapping.class, request.getId());
				var now = DatetimeUtils.getCurrentDatetime();

				if (isNew) {
					networkMapping.setAdded(now);
				}

				// A missing test network type defaults to ISOLATED_NETWORK.
				var testNetworkType = request.getTestNetworkType() != null ? request.getTestNetworkType() : NetworkMapping.NETWORK_TYPE.ISOLATED_NETWORK;

				networkMapping
					.setSourceNetworkVid(request.getSourceNetworkVid())
					.setTargetNetworkType(request.getTargetNetworkType())
					.setTestNetworkType(testNetworkType)
					.setHvType(request.getHvType())
					.setUpdated(now);

				// Non-NETWORK targets clear vid and VLAN fields so values from an earlier save do
				// not linger; a null target type makes the switch throw, which reaches the caller
				// as NetworkMappingManagementException.
				switch (request.getTargetNetworkType()) {
					case NETWORK -> {
						networkMapping.setTargetNetworkVid(request.getTargetNetworkVid());
						networkMapping.setTargetVlanMode(request.getTargetVlanMode());
						// With mode SET and id 12, 12 is stored; with any other mode null is
						// stored, even if the request sent 12.
						networkMapping.setTargetVlanId(resolveVlanId(request.getTargetVlanMode(), request.getTargetVlanId()));
					}
					default -> {
						networkMapping.setTargetNetworkVid(null);
						networkMapping.setTargetVlanMode(null);
						networkMapping.setTargetVlanId(null);
					}
				}

				switch (testNetworkType) {
					case NETWORK -> {
						networkMapping.setTestNetworkVid(request.getTestNetworkVid());
						networkMapping.setTestVlanMode(request.getTestVlanMode());
						networkMapping.setTestVlanId(resolveVlanId(request.getTestVlanMode(), request.getTestVlanId()));
					}
					default -> {
						networkMapping.setTestNetworkVid(null);
						networkMapping.setTestVlanMode(null);
						networkMapping.setTestVlanId(null);
					}
				}

				// Validation runs after both sides are resolved, so it checks the kept or cleared
				// values, and before saving, so an invalid VLAN is never written.
				NetworkMapping.assertValidVlan(networkMapping.getTargetVlanMode(), networkMapping.getTargetVlanId());
				NetworkMapping.assertValidVlan(networkMapping.getTestVlanMode(), networkMapping.getTestVlanId());

				gr.save(networkMapping);

				// Read after save so a new mapping reports the id the save assigned.
				result[0] = networkMapping.getId();
			});

			return result[0];
		} catch (Throwable t) {
			throw new NetworkMappingManagementException(t);
		}
	}

	public OperationCheckResponse canRemove(NetworkMapping networkMapping) throws NetworkMappingManagementException {
		try {
			var response = jobService.getDependentJobs(GetDependentJobsRequest.create(networkMapping, Job.FILTER_TYPE.SOURCES));
			// Removal is allowed only when no blocking jobs use the mapping as a source; the
			// blocking jobs are returned in the response either way.
			return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
		} catch (Throwable t) {
			throw new NetworkMappingManagementException(t);
		}
	}

	public void remove(NetworkMapping networkMapping) throws NetworkMappingManagementException {
		try {
			// No dependency check happens here; that is canRemove's job and is not repeated.
			gr.remove(networkMapping);
		} catch (Throwable t) {
			throw new NetworkMappingManagementException(t);
		}
	}

	public boolean containsReferencesTo(String networkVid) throws NetworkMappingManagementException {
		try {
			// Disjunction: a mapping matches when any of its source, target or test vid equals the
			// given vid.
			var items = gr.getMultipleByAttribute(NetworkMapping.class, Restriction.useDisjunction(), "sourceNetworkVid", networkVid, "targetNetworkVid", networkVid, "testNetworkVid", networkVid);
			return !items.isEmpty();
		} catch (Throwable t) {
			throw new NetworkMappingManagementException(t);
		}
	}

	/**
	 * Runs in a read-only transaction, and no exception marks it for rollback.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<NetworkMapping> collectNetworkMappingsFromJobs(Long[] jobIds) throws NetworkMappingManagementException {
		try {
			var networkMappingMap = new HashMap<Long, NetworkMapping>();
			var jobs = gr.get(Job.class, jobIds);

			for (var job : jobs) {
				// Jobs in NEVER mode contribute nothing, even if they still list mapping vids.
				if (JobOptions.NETWORK_MAPPING_MODE.NEVER.equals(job.getJobOptions().getNetworkMappingMode())) {
					continue;
				}

				var networkMappingVidList = job.getJobOptions().getNetworkMappingVidList();

				if (networkMappingVidList != null && !networkMappingVidList.isEmpty()) {
					for (var networkMappingVid : networkMappingVidList) {
						// Vids that no longer resolve are skipped, and the id-keyed map drops
						// duplicates: two jobs both listing mapping 7 yield it once. The returned
						// list follows the map's iteration order, not job order.
						var networkMapping = (NetworkMapping)InventoryUtils.get(gr, networkMappingVid);

						if (networkMapping != null) {
							if (!networkMappingMap.containsKey(networkMapping.getId())) {
								networkMappingMap.put(networkMapping.getId(), networkMapping);
							}
						}
					}
				}
			}

			return new ArrayList<>(networkMappingMap.values());
		} catch (Throwable t) {
			throw new NetworkMappingManagementException(t);
		}
	}

	public void removeAllByNetworkVid(List<String> networkVidList) throws NetworkMappingManagementException {
		try {
			// Deletes every mapping whose source, target or test vid is in the list.
			gr.removeByAttribute(NetworkMapping.class, Restriction.useDisjunction(),
				"sourceNetworkVid", networkVidList,
				"targetNetworkVid", networkVidList,
				"testNetworkVid", networkVidList
			);
		} catch (Throwable t) {
			throw new NetworkMappingManagementException(t);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------

	private static Integer resolveVlanId(NetworkMapping.VLAN_MODE mode, Integer vlanId) {
		// Only SET mode keeps the requested VLAN id; every other mode, including null, yields
		// null.
		return mode == NetworkMapping.VLAN_MODE.SET ? vlanId : null;
	}
}
