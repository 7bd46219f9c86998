package com.company.product.api.plugin.plugins.vmware.job.backup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the product stores with a VMware VM savepoint about the VM's place in vSphere (vCenter,
 * host, cluster, resource pool, folder, datastores, networks and tags) and about the job that
 * made it, so that the VM can be recovered to where it was; edits of the savepoint (copies,
 * migration by a federated repository, ransomware scans) are kept with it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmMetadata {
	private String vcenterInstanceUuid;
	private String hostUuid;
	private String hostMorId;
	private String clusterMorId;
	private String resourcePoolMorId;
	private String vmFolderMorId;
	private boolean vmTemplate;
	private DatastoreInfo configurationDatastore;
	/** Datastore of each virtual disk, by disk name. */
	private Map<String, DatastoreInfo> diskDatastoreMap;
	/** Network of each virtual NIC, by MAC address; null for a NIC without a network. */
	private Map<String, NetworkInfo> nicNetworkMap;
	private List<TagInfo> tagInfoList;
	private String jobUuid;
	private String jobName;
	private String jobScheduleName;
	private DateTime expired;
	private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
	private Boolean useJobRetention;
	private BackupEncryptionInfo backupEncryptionInfo;
	private DateTime copied;
	private String migratedByFederatedRepositoryUuid;
	private List<RansomwareScanLog> ransomwareScanLogList = new ArrayList<>();

	@Getter
	public static class DatastoreInfo {
		private final String morId;
		private final String url;

		public DatastoreInfo(String morId, String url) {
			this.morId = morId;
			this.url = url;
		}
	}

	@Getter
	public static class NetworkInfo {
		private final String morId;

		public NetworkInfo(String morId) {
			this.morId = morId;
		}
	}

	@Getter
	public static class TagInfo {
		private final String tagId;
		private final String tagName;
		private final String tagDescription;
		private final String categoryId;
		private final String categoryName;
		private final String categoryDescription;
		private final String cardinality;

		public TagInfo(String tagId, String tagName, String tagDescription, String categoryId, String categoryName,
				String categoryDescription, String cardinality) {
			this.tagId = tagId;
			this.tagName = tagName;
			this.tagDescription = tagDescription;
			this.categoryId = categoryId;
			this.categoryName = categoryName;
			this.categoryDescription = categoryDescription;
			this.cardinality = cardinality;
		}
	}
}
