/*
 * Collects the repositories that could not be assigned to a tenant. Names are kept in a list in
 * insertion order, duplicates included, for reporting; VIDs go into a set for lookups through
 * isFailed. Lombok @Data generates the getters, equals, hashCode and toString.
 */
package com.company.product.services.multitenancy.discovery.helper;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * Stores failures during the assignment of repositories to the tenant
 */
@Data
public final class TenantRepositoryAssignmentFailures {

	private final List<String> failedItemNames;
	private final Set<String> failedItemVids;

	/**
	 * expectedSize only presizes both collections and does not limit how many failures can be
	 * added.
	 */
	public TenantRepositoryAssignmentFailures(int expectedSize) {
		this.failedItemNames = new ArrayList<>(expectedSize);
		this.failedItemVids = new HashSet<>(expectedSize);
	}

	public void addFailed(BackupRepository repository) {
		this.failedItemNames.add(repository.getName());
		this.failedItemVids.add(InventoryTypeService.toVid(repository));
	}

	public boolean isFailed(String vid) {
		return failedItemVids.contains(vid);
	}
}
