package com.company.product.api.support.productUsageBundle;

import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants.TRANSFER_TYPE;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProductUsageBundleMetadata {
	private JobInfo jobInfo;
	private GeneralInfo generalInfo;
	private String anonymizedUuid;
	private TRANSFER_TYPE transferType;
	private int version;
	private ProductDeploymentInfo productDeploymentInfo;
	private UserInfo userInfo;
	private DiscoveredInventoryData discoveredInventoryData;
	private TenantInventoryData tenantInventoryData;
	private NasInfo nasInfo;
	private int noOfAssignedNodes;
	private int noOfAssignedDirectConnectNodes;
	private int noOfAssignedRepositories;
	private int noOfRepositories;
	private int noOfBackupRepoIncrementalWithFull;
	private int noOfBackupRepoForeverIncremental;
	private int noOfStoragesEnabledDeduplication;
	private int noOfStoragesEnabledEncryption;
	private int noOfFiJobRepositories;
	private List<RepositoryInfo> repositoryInfo;
	private int noOfFederatedRepositories;
	private List<FederatedRepositoryInfo> federatedRepositoryInfo;
	private InventoryData inventoryData;
	private boolean uninstall;
	private StorageDeviceData storageDeviceData;
	private RecoverySessionInfo recoverySessionInfo;
	private AdministrationInfo administrationInfo;

	/** Name of the bundle entry that holds the metadata. */
	public static final String TARGET_FILE = "metadata.json";
}
