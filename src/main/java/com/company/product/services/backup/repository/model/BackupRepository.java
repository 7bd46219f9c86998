/*
 * Persists a backup repository as a JPA entity and answers questions about it that depend on its
 * storage type, data layout, federation membership and state. Most editable settings come in
 * pairs, a live value and a Desired value. Edits are staged in the desired fields;
 * applyEditChanges copies them into the live fields and rollbackEditChanges copies live values
 * back, and both then forward the same step to the maintenance info. areCriticalChanges and
 * isLocationChanged compare the two sides before that promotion. Capacity and ratio getters read
 * the attached stats and fall back to 0 or null when none is attached, while state checks read the
 * attached StateInfo. Nested enums define the value sets, and TYPE groups storage types into the
 * S3-compatible and cloud families used throughout.
 */
package com.company.product.services.backup.repository.model;

import static com.company.product.services.backup.repository.model.BackupRepository.TYPE.AMAZON_S3;
import static com.company.product.services.backup.repository.model.BackupRepository.TYPE.AZURE_BLOB;
import static com.company.product.services.backup.repository.model.BackupRepository.TYPE.BACKBLAZE;
import static com.company.product.services.backup.repository.model.BackupRepository.TYPE.QUOBJECT;
import static com.company.product.services.backup.repository.model.BackupRepository.TYPE.S3_COMPATIBLE;
import static com.company.product.services.backup.repository.model.BackupRepository.TYPE.WASABI;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.location.core.model.Location;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Mapped with field access, so Hibernate reads and writes the annotated fields directly rather
 * than going through the Lombok accessors. Instances are held in the second-level cache with
 * read-write concurrency.
 */
@Entity
@Table(name = "BackupRepositories")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupRepository implements Storage, Hierarchical, StorageType, BackupObjectStorage, CanAssignToTenant {

	/**
	 * Property-name strings equal to field names declared below, so callers can name properties
	 * without literals; renaming a field means updating its constant. TENANT_UUID_FIELD is a
	 * dotted path through the tenant association, USER_NAME names username, and
	 * FEDERATED_REPOSITORY_TYPE_FIELD names repositoryType.
	 */
	public static final String TRANSPORTER_HOST_DESIRED_FIELD = "transporterHostDesired";
	public static final String TRANSPORTER_HOST_FIELD = "transporterHost";
	public static final String UUID_FIELD = "uuid";
	public static final String ID_FIELD = "id";
	public static final String DATA_STORAGE_TYPE_FIELD = "dataStorageType";
	public static final String TYPE_FIELD = "type";
	public static final String PATH_FIELD = "path";
	public static final String PATH_DESIRED_FIELD = "pathDesired";
	public static final String MASTER_TENANT_VID_FIELD = "masterTenantVid";
	public static final String TENANT_FIELD = "tenant";
	public static final String TENANT_UUID_FIELD = "tenant.uuid";
	public static final String USER_NAME = "username";
	public static final String FEDERATED_REPOSITORY_ID_FIELD = "federatedRepositoryId";
	public static final String FEDERATED_REPOSITORY_TYPE_FIELD = "repositoryType";
    public static final String LOCATION_FIELD = "location";
    public static final String LOCATION_DESIRED_FIELD = "locationDesired";
    public static final String ENABLE_LOCATION_FIELD = "enableLocation";

	/**
	 * Database-assigned identity key, null until the entity is inserted. This matters for
	 * isFiJobDefaultMember, which calls equals on it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	@Getter
	@Setter
	@Accessors(chain = true)
	private Long id;

	/**
	 * Nullable; isNew treats a null or empty uuid as a repository not yet registered, and update
	 * copies it from the source entity.
	 */
	@Basic
	@Column(name = "uuid", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String uuid;

	@Basic
	@Column(name = "Name", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String name;

	/**
	 * First of the desired/live pairs: edits are written to the Desired field, and
	 * applyEditChanges or rollbackEditChanges reconcile it with name.
	 */
	@Basic
	@Column(name = "NameDesired", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String nameDesired;

	/**
	 * Selects the backup layout. isForeverIncremental, isIncrementalWithFullBackup and
	 * isSaasRepository compare against it, and getTypeName returns its string form. It has no
	 * desired counterpart, so the edit methods never change it.
	 */
	@Basic
	@Column(name = "dataStorageType", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private DATA_STORAGE_TYPE dataStorageType;

	/**
	 * Storage kind that drives most branches below: bucket choice, object-lock support, capacity
	 * and the toString sections. getLocationName returns its string form.
	 */
	@Basic
	@Column(name = "type", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private TYPE type;

	@Basic
	@Column(name = "TypeDesired", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private TYPE typeDesired;

	/**
	 * Holds NORMAL, FEDERATED or FI_JOB_FEDERATED; only FI_JOB_FEDERATED is tested directly, by
	 * isFiJobRepository. There is no desired counterpart.
	 */
	@Basic
	@Column(name = "RepositoryType", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private REPOSITORY_TYPE repositoryType;

	/**
	 * Printed by toString only when the live type is AMAZON_S3.
	 */
	@Basic
	@Column(name = "S3StorageClass", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private S3_STORAGE_CLASS s3StorageClass;

	@Basic
	@Column(name = "S3StorageClassDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private S3_STORAGE_CLASS s3StorageClassDesired;

	@Basic
	@Column(name = "path", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String path;

	@Basic
	@Column(name = "pathDesired", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String pathDesired;

	@Basic
	@Column(name = "username", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String username;

	@Basic
	@Column(name = "UsernameDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String usernameDesired;

	/**
	 * Mapped through the EncryptedString Hibernate type named here rather than as a plain column.
	 * toString prints only whether it is null, empty or set.
	 */
	@Basic
	@Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	@Getter
	@Setter
	@Accessors(chain = true)
	private String password;

	@Basic
	@Column(name = "PasswordDesired", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	@Getter
	@Setter
	@Accessors(chain = true)
	private String passwordDesired;

	@Basic
	@Column(name = "AdvancedMountOptions", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String advancedMountOptions;

	@Basic
	@Column(name = "AdvancedMountOptionsDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String advancedMountOptionsDesired;

	/**
	 * Transporter that serves this repository. A difference from transporterHostDesired counts as
	 * both a critical change and a location change, and isTransporterChangePending reports it
	 * while a change is pending.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RemoteNodeId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private TransporterHost transporterHost;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RemoteNodeDesiredId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private TransporterHost transporterHostDesired;

	/**
	 * Compression and deduplication have no desired counterparts; the interface getters below
	 * return them as stored.
	 */
	@Basic
	@Column(name = "Compression", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private COMPRESSION compression;

	@Basic
	@Column(name = "Deduplication", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean deduplication;

	@Basic
	@Column(name = "Encryption", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean encryption;

	/**
	 * Has no desired counterpart; toString masks it the same way as the passwords.
	 */
	@Basic
	@Column(name = "EncryptionPassword", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	@Getter
	@Setter
	@Accessors(chain = true)
	private String encryptionPassword;

	/**
	 * columnDefinition gives the column an empty-string default at the database level, so rows
	 * inserted without a value still satisfy NOT NULL.
	 */
	@Basic
	@Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
	@Getter
	@Setter
	@Accessors(chain = true)
	private String description;

	@Basic
	@Column(name = "DescriptionDesired", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
	@Getter
	@Setter
	@Accessors(chain = true)
	private String descriptionDesired;

	/**
	 * Copied by update but never touched by applyEditChanges or rollbackEditChanges.
	 */
	@Basic
	@Column(name = "PreventModification", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean preventModification;

	/**
	 * Optional runtime figures, cascaded with the repository. Every stats-based getter below
	 * checks for null first, returning 0 from the long getters and ratios and null from
	 * getLogicalSize.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupRepositoryStatsId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private BackupRepositoryStats stats;

	/**
	 * Required state holder, cascaded and eagerly loaded. getState, isOnline, the pending-change
	 * checks and resetFederatedRepositoryMemberState dereference it without a null check, so it
	 * must be set before they are called. isAccessible, isOutOfSpace, getLockTakeoverOffer and
	 * isFederatedRepositoryMemberLocked tolerate null.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private StateInfo stateInfo;

	/**
	 * Nullable in the mapping, yet applyEditChanges and rollbackEditChanges call into it
	 * unconditionally, so it has to be attached before either is used.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupRepositoryMaintenanceInfoId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private BackupRepositoryMaintenanceInfo maintenanceInfo;

	/**
	 * Size settings that toString shows only when the live or desired type is AMAZON_EBS.
	 * Differences in autoSize, storageSize and minStorageSize count in areCriticalChanges.
	 */
	@Basic
	@Column(name = "AutoSize", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean autoSize;

	@Basic
	@Column(name = "AutoSizeDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean autoSizeDesired;

	@Basic
	@Column(name = "StorageSize", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Long storageSize;

	@Basic
	@Column(name = "StorageSizeDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Long storageSizeDesired;

	@Basic
	@Column(name = "MinStorageSize", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Long minStorageSize;

	@Basic
	@Column(name = "MinStorageSizeDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Long minStorageSizeDesired;

	/**
	 * Has no desired counterpart and is neither applied nor rolled back by the edit methods;
	 * update copies it.
	 */
	@Basic
	@Column(name = "ChunkSize", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Long chunkSize;

	@Basic
	@Column(name = "VolumeType", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String volumeType;

	/**
	 * Bucket references, one pair per S3-compatible TYPE. getBucketName, getPinnedKey,
	 * isAccessibleBucket and the object-lock check choose which one to read from the live type.
	 * getStorageIdentityDesired uses only the ids of the desired ones.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BucketId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Bucket bucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BucketIdDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Bucket bucketDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "WasabiBucketId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private WasabiBucket wasabiBucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "WasabiBucketIdDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private WasabiBucket wasabiBucketDesired;

	/**
	 * Container pair for AZURE_BLOB. Its object-lock flag feeds
	 * isAzureBlobImmutableObjectLockSupported, and toString prints both sides only when the live
	 * type is AZURE_BLOB.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ContainerId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private AzureBlobContainer container;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ContainerIdDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private AzureBlobContainer containerDesired;

	@Basic
	@Column(name = "MsTenantId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String msTenantId;

	@Basic
	@Column(name = "MsTenantIdDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String msTenantIdDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BackblazeBucketId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private BackblazeBucket backblazeBucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BackblazeBucketIdDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private BackblazeBucket backblazeBucketDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "S3CompatibleBucketId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private S3CompatibleBucket s3CompatibleBucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "S3CompatibleBucketIdDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private S3CompatibleBucket s3CompatibleBucketDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "QuObjectBucketId", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private QuObjectBucket quObjectBucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "QuObjectBucketIdDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private QuObjectBucket quObjectBucketDesired;

	/**
	 * S3 tuning values, nullable and outside the desired/live scheme. update does not copy them,
	 * so cloneInstance leaves them null.
	 */
	@Basic
	@Column(name = "S3UploadChunkSizeInMb", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3UploadChunkSizeInMb;

	@Basic
	@Column(name = "S3DownloadChunkSizeInKb", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3DownloadChunkSizeInKb;

	@Basic
	@Column(name = "S3UseCaCertificate", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean s3UseCaCertificate;

	@Basic
	@Column(name = "s3MinRetryDelayInSecond", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3MinRetryDelayInSecond;

	@Basic
	@Column(name = "s3MaxRetryCount", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3MaxRetryCount;

	@Basic
	@Column(name = "s3CopyRangeSizeInMb", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3CopyRangeSizeInMb;

	@Basic
	@Column(name = "s3ReadParallelism", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3ReadParallelism;

	@Basic
	@Column(name = "s3ReadChunkSizeInMb", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3ReadChunkSizeInMb;

	@Basic
	@Column(name = "s3ReadAheadSizeInMb", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer s3ReadAheadSizeInMb;

	/**
	 * Stored by constant name because of EnumType.STRING, so renaming a constant leaves existing
	 * rows without a match. A name longer than 32 characters would not fit the column.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "s3Vendor", nullable = true, length = 32)
	@Getter
	@Setter
	@Accessors(chain = true)
	private S3_VENDOR s3Vendor;

	@Basic
	@Column(name = "s3VendorTarget", nullable = true, length = 1024)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String s3VendorTarget;

	/**
	 * Device pair used for DEDUPLICATION_APPLIANCE repositories. isHpeDevice, isDellEmcDevice, the
	 * lock-takeover check and the appliance object-lock check read it, and toString prints it only
	 * for that type.
	 */
	@Basic
	@Column(name = "DeviceType", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private DEVICE_TYPE deviceType;

	/**
	 * Live and desired immutability flags. supportsLocalObjectLock unboxes the live one for
	 * deduplication appliances, and any difference between the two is a critical change.
	 */
	@Basic
	@Column(name = "backupImmutabilitySupport", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean backupImmutabilitySupport;

	@Basic
	@Column(name = "backupImmutabilitySupportDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean backupImmutabilitySupportDesired;

	@Basic
	@Column(name = "DeviceTypeDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private DEVICE_TYPE deviceTypeDesired;

	@Basic
	@Column(name = "ConnectionType", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private CONNECTION_TYPE connectionType;

	@Basic
	@Column(name = "ConnectionTypeDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private CONNECTION_TYPE connectionTypeDesired;

	@Basic
	@Column(name = "ServerName", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String serverName;

	@Basic
	@Column(name = "ServerNameDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String serverNameDesired;

	@Basic
	@Column(name = "CofcIdentifier", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String cofcIdentifier;

	@Basic
	@Column(name = "CofcIdentifierDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String cofcIdentifierDesired;

	@Basic
	@Column(name = "CatalystStoreName", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String catalystStoreName;

	@Basic
	@Column(name = "CatalystStoreNameDesired", nullable = true)
	@Getter
	@Setter
	@Accessors(chain = true)
	private String catalystStoreNameDesired;

	/**
	 * Non-nullable flag pair; any difference between the two counts as a critical change.
	 */
	@Basic
	@Column(name = "RunUnderElevatedPrivileges", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean runUnderElevatedPrivileges;

	@Basic
	@Column(name = "RunUnderElevatedPrivilegesDesired", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean runUnderElevatedPrivilegesDesired;

	/**
	 * Timestamps are mapped through the custom PersistentDateTimeAsMillisLong type. cloneInstance
	 * sets added, and update does not copy it.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	@Accessors(chain = true)
	private DateTime added;

	/**
	 * No Lombok getter here, because getUpdated below is written out to implement the interface
	 * method.
	 */
	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Setter
	@Accessors(chain = true)
	private DateTime updated;

	@Column(name = "Viewed")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	@Accessors(chain = true)
	private DateTime viewed;

	/**
	 * Lazily loaded through the TenantRepositoryReferences join table, unlike the eager
	 * associations above. Reading it outside an open session can therefore fail to initialise.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinTable(name = "TenantRepositoryReferences",
		joinColumns = {@JoinColumn(name = "BackupRepositoryId", referencedColumnName = "Id")},
		inverseJoinColumns = {@JoinColumn(name = "TenantId", referencedColumnName = "Id")})
	@Getter
	@Setter
	@Accessors(chain = true)
	private Tenant tenant;

	/**
	 * A non-null value marks the repository as allocated (isAllocatedRepository), which rules out
	 * lock takeover. cloneInstance sets it from its argument.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	@Getter
	@Setter
	@Accessors(chain = true)
	private String masterTenantVid;

	@Basic
	@Column(name = "EnforceExplicitFileSystemSync", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean enforceExplicitFileSystemSync;

	@Basic
	@Column(name = "enforceExplicitFileSystemSyncDesired", nullable = false)
	@Getter
	@Setter
	@Accessors(chain = true)
	private Boolean enforceExplicitFileSystemSyncDesired;

	/**
	 * Id of the federated repository this one belongs to; null, or any value not above 0, means no
	 * membership. A FI_JOB_FEDERATED repository that stores its own id here is the default member.
	 */
	@Basic
	@Column(name = "FederatedRepositoryId")
	@Getter
	@Setter
	@Accessors(chain = true)
	private Long federatedRepositoryId;

	/**
	 * isAzurePageBlobRepository treats a null value as PAGE_BLOB.
	 */
	@Basic
	@Column(name = "AzureBlobType")
	@Getter
	@Setter
	@Accessors(chain = true)
	private AZURE_BLOB_TYPE azureBlobType;

	@Basic
	@Column(name = "AzureBlobTypeDesired")
	@Getter
	@Setter
	@Accessors(chain = true)
	private AZURE_BLOB_TYPE azureBlobTypeDesired;

    /**
     * Location pair. Location entities cascade on persist and merge, so a new Location set here is
     * saved along with the repository.
     */
    @Basic
    @Column(name = "EnableLocation")
    @Getter
    @Setter
    @Accessors(chain = true)
    private Boolean enableLocation;

    @Basic
    @Column(name = "EnableLocationDesired")
    @Getter
    @Setter
    @Accessors(chain = true)
    private Boolean enableLocationDesired;

    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
    @JoinColumn(name = "LocationId")
    @Getter
    @Setter
    @Accessors(chain = true)
    private Location location;

    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
    @JoinColumn(name = "LocationDesiredId")
    @Getter
    @Setter
    @Accessors(chain = true)
    private Location locationDesired;

	/**
	 * Written out to satisfy the interface; Lombok does not generate a getter where a method of
	 * that name already exists.
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Example: a uuid of "" or null gives true, and any non-empty string gives false.
	 * holdsItsLocation relies on this to return early for registered repositories.
	 */
	public boolean isNew() {
		return uuid == null || uuid.isEmpty();
	}

	/**
	 * Reports the data storage layout, not the storage kind. String.valueOf turns null into the
	 * text "null" instead of throwing.
	 */
	@Override
	public String getTypeName() {
		return String.valueOf(dataStorageType);
	}

	/**
	 * Returns the storage TYPE name, e.g. "NFS_SHARE", or "null" when the type is unset.
	 */
	@Override
	public String getLocationName() {
		return String.valueOf(type);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public COMPRESSION getCompression() {
		return compression;
	}

	@Override
	public Boolean getDeduplication() {
		return deduplication;
	}

	/**
	 * Delegates to stateInfo without a null check.
	 */
	@Override
	public Stateful.STATE getState() {
		return stateInfo.getState();
	}

	@Override
	public DateTime getUpdated() {
		return updated;
	}

	/**
	 * Falls back to 0 when no stats are attached. Otherwise intValue is applied to the stats
	 * ratio, so a fractional value such as 2.9 becomes 2; getDeduplicationRatio below works the
	 * same way.
	 */
	@Override
	public int getCompressionRatio() {
		return getStats() == null ? 0 : getStats().getCompressionRatio().intValue();
	}

	@Override
	public int getDeduplicationRatio() {
		return getStats() == null ? 0 : getStats().getDeduplicationRatio().intValue();
	}

	/**
	 * Unlike the other stats getters, this returns null rather than 0 when no stats are attached,
	 * so callers can tell a missing figure from zero.
	 */
	public Long getLogicalSize() {
		return getStats() == null ? null : getStats().getLogicalSize();
	}

	/**
	 * Repositories are roots of the hierarchy, so there is no parent to return.
	 */
	@Override
	public Hierarchical getParent() {
		return null;
	}

	/**
	 * True only when a state holder exists, its state is ok and no change is in progress. A
	 * repository in the middle of an edit therefore reads as inaccessible.
	 */
	@Override
	public boolean isAccessible() {
		return stateInfo != null
			&& stateInfo.getState().isOk()
			&& !stateInfo.getChangeStatus().hasChanges();
	}

	/**
	 * Derived from isAccessible rather than stored, which is why setCondition below rejects
	 * writes.
	 */
	@Override
	public CONDITION getCondition() {
		return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE;
	}

	/**
	 * Always throws FeatureNotSupportedException; the condition cannot be set directly.
	 */
	@Override
	public void setCondition(CONDITION condition) {
		throw new FeatureNotSupportedException();
	}

	/**
	 * Reads the attached flag of stateInfo, which must be set.
	 */
	@Override
	public boolean isOnline() {
		return getStateInfo().getAttached();
	}

	/**
	 * The space getters return 0 when stats are absent. getConsumedSpace and getConsumed read the
	 * same stats value.
	 */
	@Override
	public long getFreeSpace() {
		return stats != null ? stats.getFreeSpace() : 0;
	}

	public long getConsumedSpace() {
		return stats != null ? stats.getConsumed() : 0;
	}

	@Override
	public long getAllocated() {
		return stats != null ? stats.getAllocated() : 0;
	}

	@Override
	public long getConsumed() {
		return stats != null ? stats.getConsumed() : 0;
	}

	@Override
	public long getCapacity() {
		return stats == null ? 0 : stats.getCapacity();
	}

	/**
	 * Cloud types, meaning the S3-compatible family plus AZURE_BLOB, report no capacity. For
	 * example WASABI gives false and LOCAL gives true.
	 */
	@Override
	public boolean hasCapacity() {
		return !TYPE.isCloudRepository(getType());
	}

	/**
	 * Only S3-compatible repositories can be out of space here. The flag from stateInfo must be
	 * exactly TRUE, so a null flag counts as false.
	 */
	public boolean isOutOfSpace() {
		return TYPE.isS3Compatible(getType()) && stateInfo != null && Boolean.TRUE.equals(stateInfo.getOutOfSpace());
	}

	public boolean isIncrementalWithFullBackup() {
		return DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType();
	}

	public boolean isForeverIncremental() {
		return DATA_STORAGE_TYPE.FOREVER_INCREMENTAL == getDataStorageType();
	}

	public boolean isSaasRepository() { return DATA_STORAGE_TYPE.SAAS_REPOSITORY == getDataStorageType(); }

	/**
	 * True for TYPE.FEDERATED, and also for FI_JOB_FEDERATED repositories whatever their TYPE.
	 */
	public boolean isFederatedRepository() {
		return TYPE.FEDERATED == getType() || isFiJobRepository();
	}

	public boolean isFiJobRepository() {
		return REPOSITORY_TYPE.FI_JOB_FEDERATED.equals(getRepositoryType());
	}

	/**
	 * Needs the FOREVER_INCREMENTAL layout on LOCAL, SHARE, NFS_SHARE or AMAZON_EBS storage.
	 */
	public boolean isSupportFiJobRepository() {
		return isForeverIncremental() && isSupportJobFiRepositoryType();
	}

	/**
	 * True for a member repository using FOREVER_INCREMENTAL that is not itself the
	 * FI_JOB_FEDERATED repository.
	 */
	public boolean isFiJobRepositoryMember() {
		return isFederatedRepositoryMember() &&
			isForeverIncremental() &&
			!isFiJobRepository();
	}

	/**
	 * Requires a persisted entity: getId() is dereferenced, so an unsaved repository with a null
	 * id throws NullPointerException. Example: id 12 with federatedRepositoryId 12 gives true.
	 */
	public boolean isFiJobDefaultMember() {
		return isFiJobRepository() && getId().equals(getFederatedRepositoryId());
	}

	/**
	 * Example: null, 0 or -1 means not a member, while 5 means a member.
	 */
	public boolean isFederatedRepositoryMember() {
		return getFederatedRepositoryId() != null && getFederatedRepositoryId() > 0L;
	}

	/**
	 * Same list as isSupportFederatedRepositoryType, plus AMAZON_EBS.
	 */
	private boolean isSupportJobFiRepositoryType() {
		TYPE repositoryType = getType();
		return repositoryType == TYPE.LOCAL
			|| repositoryType == TYPE.SHARE
			|| repositoryType == TYPE.NFS_SHARE
			|| repositoryType == TYPE.AMAZON_EBS;
	}

	public boolean isNotFederatedRepositoryMember() {
		return !isFederatedRepositoryMember();
	}

	private boolean isSupportFederatedRepositoryType() {
		TYPE repositoryType = getType();
		return repositoryType == TYPE.LOCAL
			|| repositoryType == TYPE.SHARE
			|| repositoryType == TYPE.NFS_SHARE;
	}

	/**
	 * Requires LOCAL, SHARE or NFS_SHARE storage, the INCREMENTAL_WITH_FULL_BACKUPS layout, and no
	 * pending create, import or import approval.
	 */
	public boolean isSupportFederatedRepository() {
		return isSupportFederatedRepositoryType()
			&& isIncrementalWithFullBackup()
			&& !isNotReadyForUse();
	}

	/**
	 * Groups the pending create, pending import and pending import approval cases. Each of them
	 * reads stateInfo, which must be set.
	 */
	public boolean isNotReadyForUse() {
		return isCreateOrImportPending() || isImportApprovalPending();
	}

	public boolean isCreateOrImportPending() {
		return isCreatePending() || isImportPending();
	}

	public boolean isCreatePending() {
		return getStateInfo().getChangeStatus().createIsPending();
	}

	public boolean isImportPending() {
		return getStateInfo().getChangeStatus().importIsPending();
	}

	public boolean isChangePending() {
		return getStateInfo().getChangeStatus().changeIsPending();
	}

	/**
	 * Registered repositories, those with a non-empty uuid, always hold their location. A new one
	 * fails only on its first attempt, meaning change status CREATE_PENDING or IMPORT_PENDING, and
	 * only while its state is INACCESSIBLE. Example: a new repository with CREATE_PENDING and
	 * INACCESSIBLE gives false; the same repository in any other state gives true.
	 */
	public boolean holdsItsLocation() {
		if (!isNew()) return true;

		StateInfo.CHANGE_STATUS changeStatus = getStateInfo().getChangeStatus();
		boolean firstAttempt = StateInfo.CHANGE_STATUS.CREATE_PENDING == changeStatus ||
			StateInfo.CHANGE_STATUS.IMPORT_PENDING == changeStatus;

		return !firstAttempt || Stateful.STATE.INACCESSIBLE != getState();
	}

	/**
	 * Boolean.TRUE.equals treats a null approval flag as not pending.
	 */
	public boolean isImportApprovalPending() {
		return Boolean.TRUE.equals(getStateInfo().getImportApprovalPending());
	}

	/**
	 * Promotes every staged desired value into its live field, covering the same pairs as
	 * rollbackEditChanges but in the other direction, then has maintenanceInfo do the same. It
	 * returns this for chaining. No values are checked here, so whatever is staged becomes live.
	 */
	public BackupRepository applyEditChanges() {
		setName(getNameDesired())
			.setType(getTypeDesired())
			.setTransporterHost(getTransporterHostDesired())
			.setUsername(getUsernameDesired())
			.setPassword(getPasswordDesired())
			.setAdvancedMountOptions(getAdvancedMountOptionsDesired())
			.setDescription(getDescriptionDesired())
			.setPath(getPathDesired())
			.setDeviceType(getDeviceTypeDesired())
			.setConnectionType(getConnectionTypeDesired())
			.setServerName(getServerNameDesired())
			.setCofcIdentifier(getCofcIdentifierDesired())
			.setCatalystStoreName(getCatalystStoreNameDesired())
			.setAutoSize(getAutoSizeDesired())
			.setStorageSize(getStorageSizeDesired())
			.setMinStorageSize(getMinStorageSizeDesired())
			.setBucket(getBucketDesired())
			.setWasabiBucket(getWasabiBucketDesired())
			.setBackblazeBucket(getBackblazeBucketDesired())
			.setS3CompatibleBucket(getS3CompatibleBucketDesired())
			.setQuObjectBucket(getQuObjectBucketDesired())
			.setEnforceExplicitFileSystemSync(getEnforceExplicitFileSystemSyncDesired())
			.setRunUnderElevatedPrivileges(getRunUnderElevatedPrivilegesDesired())
			.setBackupImmutabilitySupport(getBackupImmutabilitySupportDesired())
			.setContainer(getContainerDesired())
			.setMsTenantId(getMsTenantIdDesired())
			.setAzureBlobType(getAzureBlobTypeDesired())
            .setEnableLocation(getEnableLocationDesired())
            .setLocation(getLocationDesired())
            .setS3StorageClass(getS3StorageClassDesired());
		// maintenanceInfo is dereferenced without a null check, so it must be attached.
		maintenanceInfo.applyEditChanges();
		return this;
	}

	/**
	 * Compares live and desired values with null-safe inequality. Name, description, device,
	 * connection, server, bucket, container, location and storage class are not on this list, so
	 * editing only those is not critical. Example: a pathDesired that differs from path gives
	 * true.
	 */
	public boolean areCriticalChanges() {
		return ObjectUtils.notEqual(getType(), getTypeDesired())
			|| ObjectUtils.notEqual(getPath(), getPathDesired())
			|| ObjectUtils.notEqual(getUsername(), getUsernameDesired())
			|| ObjectUtils.notEqual(getPassword(), getPasswordDesired())
			|| ObjectUtils.notEqual(getAdvancedMountOptions(), getAdvancedMountOptionsDesired())
			|| ObjectUtils.notEqual(getTransporterHost(), getTransporterHostDesired())
			|| ObjectUtils.notEqual(getAutoSize(), getAutoSizeDesired())
			|| ObjectUtils.notEqual(getStorageSize(), getStorageSizeDesired())
			|| ObjectUtils.notEqual(getMinStorageSize(), getMinStorageSizeDesired())
			|| ObjectUtils.notEqual(getEnforceExplicitFileSystemSync(), getEnforceExplicitFileSystemSyncDesired())
			|| ObjectUtils.notEqual(getRunUnderElevatedPrivileges(), getRunUnderElevatedPrivilegesDesired())
			|| ObjectUtils.notEqual(getBackupImmutabilitySupport(), getBackupImmutabilitySupportDesired());
	}

	/**
	 * Narrower than areCriticalChanges, checking only the path and the transporter host.
	 * ObjectUtils.notEqual treats two nulls as equal.
	 */
	public boolean isLocationChanged() {
		return ObjectUtils.notEqual(getPath(), getPathDesired()) || ObjectUtils.notEqual(getTransporterHost(), getTransporterHostDesired());
	}

	/**
	 * Builds a string key from the desired storage coordinates, reducing buckets and the container
	 * to their ids. Example: typeDesired AMAZON_S3, pathDesired "repo" and a desired bucket with
	 * id 7, with everything else null, gives "[AMAZON_S3, null, repo, null, null, 7, null, null,
	 * null, null, null]". Two repositories yield equal keys only when all eleven values match.
	 */
	public String getStorageIdentityDesired() {
		return String.valueOf(Arrays.<Serializable>asList(
			getTypeDesired(),
			getDeviceTypeDesired(),
			getPathDesired(),
			getServerNameDesired(),
			getCatalystStoreNameDesired(),
			idOrNull(getBucketDesired()),
			idOrNull(getWasabiBucketDesired()),
			idOrNull(getContainerDesired()),
			idOrNull(getBackblazeBucketDesired()),
			idOrNull(getS3CompatibleBucketDesired()),
			idOrNull(getQuObjectBucketDesired())));
	}

	/**
	 * Reducing each reference to its id keeps the identity key the same across different entity
	 * instances of the same bucket.
	 */
	private static Long idOrNull(Identifiable item) {
		return item == null ? null : item.getId();
	}

	/**
	 * Discards staged edits by copying each live value back over its desired field. It then rolls
	 * back maintenanceInfo, which must be attached, and returns this.
	 */
	public BackupRepository rollbackEditChanges() {
		setNameDesired(getName())
			.setDescriptionDesired(getDescription())
			.setTypeDesired(getType())
			.setPathDesired(getPath())
			.setDeviceTypeDesired(getDeviceType())
			.setAzureBlobTypeDesired(getAzureBlobType())
			.setConnectionTypeDesired(getConnectionType())
			.setServerNameDesired(getServerName())
			.setCofcIdentifierDesired(getCofcIdentifier())
			.setCatalystStoreNameDesired(getCatalystStoreName())
			.setUsernameDesired(getUsername())
			.setPasswordDesired(getPassword())
			.setAdvancedMountOptionsDesired(getAdvancedMountOptions())
			.setTransporterHostDesired(getTransporterHost())
			.setAutoSizeDesired(getAutoSize())
			.setStorageSizeDesired(getStorageSize())
			.setMinStorageSizeDesired(getMinStorageSize())
			.setBucketDesired(getBucket())
			.setWasabiBucketDesired(getWasabiBucket())
			.setBackblazeBucketDesired(getBackblazeBucket())
			.setContainerDesired(getContainer())
			.setMsTenantIdDesired(getMsTenantId())
			.setS3CompatibleBucketDesired(getS3CompatibleBucket())
			.setQuObjectBucketDesired(getQuObjectBucket())
			.setEnforceExplicitFileSystemSyncDesired(getEnforceExplicitFileSystemSync())
			.setRunUnderElevatedPrivilegesDesired(getRunUnderElevatedPrivileges())
			.setBackupImmutabilitySupportDesired(getBackupImmutabilitySupport())
            .setEnableLocationDesired(getEnableLocation())
            .setLocationDesired(getLocation())
            .setS3StorageClassDesired(getS3StorageClass());
		maintenanceInfo.rollbackEditChanges();
		return this;
	}

	/**
	 * True when the device type is DELL_EMC, or when the live advanced mount options contain
	 * "ddboost" in any letter case, e.g. "-o DDBoost". The storage TYPE itself is not checked.
	 */
	public boolean isDellEmcDevice() {
		boolean hasSetDdboostInOptions = advancedMountOptions != null
			&& (advancedMountOptions.toLowerCase().contains("ddboost"));
		boolean isDellEmcDeviceType = deviceType != null && deviceType == DEVICE_TYPE.DELL_EMC;
		return isDellEmcDeviceType || hasSetDdboostInOptions;
	}

	/**
	 * Reads the live type and device, whereas isLockTakeoverSupported reads the desired ones.
	 */
	public boolean isHpeDevice() {
		return this.type == TYPE.DEDUPLICATION_APPLIANCE && this.deviceType == DEVICE_TYPE.HPE;
	}

	/**
	 * Based on the desired type, so an edit that moves a repository to cloud storage, or to a
	 * DEDUPLICATION_APPLIANCE with DEVICE_TYPE.HPE, changes the answer before it is applied.
	 * Federated and allocated repositories are excluded.
	 */
	public boolean isLockTakeoverSupported() {
		boolean keepsLock = TYPE.isCloudRepository(getTypeDesired())
			|| (getTypeDesired() == TYPE.DEDUPLICATION_APPLIANCE && getDeviceTypeDesired() == DEVICE_TYPE.HPE);
		return keepsLock
			&& !isFederatedRepository()
			&& !isAllocatedRepository();
	}

	/**
	 * True only while a change is pending and the desired transporter differs from the live one.
	 */
	public boolean isTransporterChangePending() {
		return isChangePending() && ObjectUtils.notEqual(getTransporterHost(), getTransporterHostDesired());
	}

	/**
	 * Maps the alert's error code to an offer. A missing stateInfo, a missing alert or a null code
	 * all give NONE.
	 */
	public LOCK_TAKEOVER_OFFER getLockTakeoverOffer() {
		Alert alert = getStateInfo() == null ? null : getStateInfo().getAlert();
		return LOCK_TAKEOVER_OFFER.fromErrorCode(alert == null ? null : alert.getErrorCode());
	}

	public boolean isLockTakeoverOffered() {
		return getLockTakeoverOffer() != LOCK_TAKEOVER_OFFER.NONE;
	}

	/**
	 * Takeover is refused while a create is pending, even when the type supports it.
	 */
	public boolean isLockTakeoverPossible() {
		return !isCreatePending() && isLockTakeoverSupported();
	}

	/**
	 * Needs both an offer from the alert and support for takeover. Example: error code 2 on a
	 * cloud repository that is not federated, not allocated and not being created gives true.
	 */
	public boolean isLockTakeoverAvailable() {
		return isLockTakeoverOffered() && isLockTakeoverPossible();
	}

	/**
	 * Combines supportsLocalObjectLock with the INCREMENTAL_WITH_FULL_BACKUPS layout. Unlike
	 * isLocalImmutableObjectLockSupported, it does not consult stats.
	 */
	public boolean canSupportLocalImmutableObjectLock() {
		return TYPE.supportsLocalObjectLock(this)
				&& DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType();
	}

	/**
	 * True if any of five type-specific checks passes. Each check reads the live type and they
	 * cover disjoint types, so at most one can apply.
	 */
	public boolean isImmutableObjectLockSupported() {
		return isS3CompatibleImmutableObjectLockSupported()
			|| isLocalImmutableObjectLockSupported()
			|| isAzureBlobImmutableObjectLockSupported()
			|| isDeduplicatedApplianceImmutableObjectLockSupported()
			|| isFederatedImmutableObjectLockSupported();
	}

	/**
	 * Depends only on type and device (NEC_HYDRASTOR or DELL_EMC), not on the
	 * backupImmutabilitySupport flag.
	 */
	private boolean isDeduplicatedApplianceImmutableObjectLockSupported() {
		return TYPE.isDeduplicationAppliance(getType(), getDeviceType());
	}

	/**
	 * Needs an S3-compatible type and a matching bucket that reports object-lock support.
	 */
	public boolean isS3CompatibleImmutableObjectLockSupported() {
		return TYPE.isS3Compatible(getType())
			&& isObjectLockSupportedByS3CompatibleBucket();
	}

	public boolean isAzureBlobImmutableObjectLockSupported() {
		return TYPE.supportAzureBlobObjectLock(getType())
				&& isObjectLockSupportedByAzureBlob();
	}

	/**
	 * A null container means no support.
	 */
	private boolean isObjectLockSupportedByAzureBlob() {
		return getContainer() != null && getContainer().getSupportObjectLock();
	}

	/**
	 * LOCAL or AMAZON_EBS with the full-backup layout, plus stats that report object-lock support.
	 */
	public boolean isLocalImmutableObjectLockSupported() {
		return (isLocalIncrementalWithFullBackupRepository() || isAmazonEbsIncrementalWithFullBackupRepository())
			&& isObjectLockSupportedByRepository();
	}

	/**
	 * Federated repositories take their object-lock support from stats alone.
	 */
	public boolean isFederatedImmutableObjectLockSupported() {
		return getType() == TYPE.FEDERATED && isObjectLockSupportedByRepository();
	}

	/**
	 * No stats means no support. The stats flag is unboxed, so it must be non-null whenever stats
	 * exist.
	 */
	private boolean isObjectLockSupportedByRepository() {
		return getStats() != null && getStats().getObjectLockSupported();
	}

	/**
	 * Picks the bucket field that matches the live type, and returns false for a non-S3 type or
	 * when that bucket is null. Example: type WASABI reads wasabiBucket only, ignoring any value
	 * left in bucket.
	 */
	private boolean isObjectLockSupportedByS3CompatibleBucket() {
		TYPE type = getType();

		if (type == AMAZON_S3) {
			return getBucket() != null && getBucket().getSupportObjectLock();
		} else if (type == WASABI) {
			return getWasabiBucket() != null && getWasabiBucket().getSupportObjectLock();
		} else if (type == BACKBLAZE) {
			return getBackblazeBucket() != null && getBackblazeBucket().getSupportObjectLock();
		} else if (type == S3_COMPATIBLE) {
			return getS3CompatibleBucket() != null && getS3CompatibleBucket().getSupportObjectLock();
		} else if (type == QUOBJECT) {
			return getQuObjectBucket() != null && getQuObjectBucket().getSupportObjectLock();
		}

		return false;
	}

	private boolean isLocalIncrementalWithFullBackupRepository() {
		return getType() == TYPE.LOCAL && isIncrementalWithFullBackup();
	}

	private boolean isAmazonEbsIncrementalWithFullBackupRepository() {
		return getType() == TYPE.AMAZON_EBS && isIncrementalWithFullBackup();
	}

	/**
	 * Builds a new repository for the given masterTenantVid, stamped with the current time as
	 * added, then copies settings through update. The copy gets no id, tenant, stats, stateInfo,
	 * maintenanceInfo, transporter hosts, bucket or container references, msTenantId values, or S3
	 * chunk, retry, read and CA settings, because update does not copy them.
	 */
	@Override
	public BackupRepository cloneInstance(String masterTenantVid) {
		BackupRepository br = new BackupRepository()
			.setMasterTenantVid(masterTenantVid)
			.setAdded(DatetimeUtils.getCurrentDatetime());
		br.update(this);
		return br;
	}

	/**
	 * Casts its argument, so passing any other Identifiable throws ClassCastException. It copies
	 * through update and returns this.
	 */
	@Override
	public Identifiable updateItem(Identifiable newItem) {
		update((BackupRepository) newItem);
		return this;
	}

	/**
	 * Copies scalar settings and both sides of their desired pairs from br, along with uuid,
	 * updated, viewed, repository type, federatedRepositoryId and the location references. id,
	 * added, tenant, masterTenantVid and the other associations keep their current values, which
	 * is how cloneInstance keeps its own added and masterTenantVid.
	 */
	private void update(BackupRepository br) {
		setAdvancedMountOptions(br.getAdvancedMountOptions())
			.setAdvancedMountOptionsDesired(br.getAdvancedMountOptionsDesired())
			.setAutoSize(br.getAutoSize())
			.setAutoSizeDesired(br.getAutoSizeDesired())
			.setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSync())
			.setEnforceExplicitFileSystemSyncDesired(br.getEnforceExplicitFileSystemSyncDesired())
			.setCatalystStoreName(br.getCatalystStoreName())
			.setCatalystStoreNameDesired(br.getCatalystStoreNameDesired())
			.setChunkSize(br.getChunkSize())
			.setCofcIdentifier(br.getCofcIdentifier())
			.setCofcIdentifierDesired(br.getCofcIdentifierDesired())
			.setCompression(br.getCompression())
			.setConnectionType(br.getConnectionType())
			.setConnectionTypeDesired(br.getConnectionTypeDesired())
			.setDataStorageType(br.getDataStorageType())
			.setDeduplication(br.getDeduplication())
			.setDeviceType(br.getDeviceType())
			.setDeviceTypeDesired(br.getDeviceTypeDesired())
			.setDescription(br.getDescription())
			.setDescriptionDesired(br.getDescriptionDesired())
			.setEncryption(br.getEncryption())
			.setEncryptionPassword(br.getEncryptionPassword())
			.setMinStorageSize(br.getMinStorageSize())
			.setMinStorageSizeDesired(br.getMinStorageSizeDesired())
			.setName(br.getName())
			.setNameDesired(br.getNameDesired())
			.setPath(br.getPath())
			.setPathDesired(br.getPathDesired())
			.setPassword(br.getPassword())
			.setPasswordDesired(br.getPasswordDesired())
			.setPreventModification(br.getPreventModification())
			.setServerName(br.getServerName())
			.setServerNameDesired(br.getServerNameDesired())
			.setStorageSize(br.getStorageSize())
			.setStorageSizeDesired(br.getStorageSizeDesired())
			.setType(br.getType())
			.setTypeDesired(br.getTypeDesired())
			.setUsername(br.getUsername())
			.setUsernameDesired(br.getUsernameDesired())
			.setUuid(br.getUuid())
			.setUpdated(br.getUpdated())
			.setVolumeType(br.getVolumeType())
			.setViewed(br.getViewed())
			.setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivileges())
			.setRunUnderElevatedPrivilegesDesired(br.getRunUnderElevatedPrivilegesDesired())
			.setBackupImmutabilitySupport(br.getBackupImmutabilitySupport())
			.setBackupImmutabilitySupportDesired(br.getBackupImmutabilitySupportDesired())
			.setRepositoryType(br.getRepositoryType())
			.setFederatedRepositoryId(br.getFederatedRepositoryId())
			.setAzureBlobType(br.getAzureBlobType())
			.setAzureBlobTypeDesired(br.getAzureBlobTypeDesired())
            .setEnableLocation(br.getEnableLocation())
            .setEnableLocationDesired(br.getEnableLocationDesired())
            .setLocation(br.getLocation())
            .setLocationDesired(br.getLocationDesired())
            .setS3StorageClass(br.getS3StorageClass())
            .setS3StorageClassDesired(br.getS3StorageClassDesired())
			.setS3Vendor(br.getS3Vendor())
			.setS3VendorTarget(br.getS3VendorTarget());
	}

	/**
	 * Builds a multi-line dump. Secrets print only as null, empty or a mask. Type-specific
	 * sections appear when the live or desired type calls for them; the storage class and Azure
	 * sections use only the live type.
	 */
	@Override
	public String toString() {
		// Bucket lines are added when either side is S3-compatible. Each side shows the first
		// non-null field in the order bucket, wasabiBucket, backblazeBucket, s3CompatibleBucket,
		// quObjectBucket, or nothing after the label when all of them are null.
		boolean hasBucket = TYPE.isS3Compatible(type) || TYPE.isS3Compatible(typeDesired);
		String strBucket = ",\n bucket=";
		String strBucketDesired = ",\n bucketDesired=";
		if (bucket != null) {
			strBucket += bucket;
		} else if (wasabiBucket != null) {
			strBucket += wasabiBucket;
		} else if (backblazeBucket != null) {
			strBucket += backblazeBucket;
		} else if (s3CompatibleBucket != null) {
			strBucket += s3CompatibleBucket;
        } else if (quObjectBucket != null) {
            strBucket = strBucket + quObjectBucket;
        }
        if (bucketDesired != null) {
            strBucketDesired = strBucketDesired + bucketDesired;
		} else if (wasabiBucketDesired != null) {
			strBucketDesired += wasabiBucketDesired;
		} else if (backblazeBucketDesired != null) {
			strBucketDesired += backblazeBucketDesired;
		} else if (s3CompatibleBucketDesired != null) {
			strBucketDesired += s3CompatibleBucketDesired;
        } else if (quObjectBucketDesired != null) {
            strBucketDesired = strBucketDesired + quObjectBucketDesired;
        }
        return "BackupRepository{\n" +
			" id='" + id + "',\n" +
			" uuid='" + uuid + "',\n" +
			" name=" + name + ",\n" +
			" dataStorageType=" + dataStorageType + ",\n" +
			" type=" + type + ",\n" +
			" typeDesired=" + typeDesired +
			(type == TYPE.AMAZON_S3 ? ",\n storageClass=" + s3StorageClass + ",\n storageClassDesired=" + s3StorageClassDesired : "") + ",\n" +
			" path='" + path + "',\n" +
			" pathDesired='" + pathDesired + "',\n" +
			" username='" + username + "',\n" +
			" usernameDesired='" + usernameDesired + "',\n" +
			" password=[" + (password == null ? "<null string>" : password.isEmpty() ? "<empty string>" : "*****") + "],\n" +
			" passwordDesired=[" + (passwordDesired == null ? "<null string>" : passwordDesired.isEmpty() ? "<empty string>" : "*****") + "],\n" +
			" advancedMountOptions='" + advancedMountOptions + "',\n" +
			" advancedMountOptionsDesired='" + advancedMountOptionsDesired + "',\n" +
			" compression=" + compression + ",\n" +
			" deduplication=" + deduplication + ",\n" +
			" encryption=" + encryption + ",\n" +
			" encryptionPassword=[" + (encryptionPassword == null ? "<null string>" : encryptionPassword.isEmpty() ? "<empty string>" : "*****") + "],\n" +
			" transporter=" + transporterHost + ",\n" +
			" transporterDesired=" + transporterHostDesired + ",\n" +
			" enforceExplicitFileSystemSync=" + enforceExplicitFileSystemSync + ",\n" +
			" enforceExplicitFileSystemSyncDesired=" + enforceExplicitFileSystemSyncDesired + ",\n" +
			" runUnderElevatedPrivileges=" + runUnderElevatedPrivileges + ",\n" +
			" runUnderElevatedPrivilegesDesired=" + runUnderElevatedPrivilegesDesired + ",\n" +
			" backupImmutabilitySupport=" + backupImmutabilitySupport + ",\n" +
			" backupImmutabilitySupportDesired=" + backupImmutabilitySupportDesired +
			(type == TYPE.AMAZON_EBS || typeDesired == TYPE.AMAZON_EBS ? ",\n" +
				" autoSize=" + autoSize + ",\n" +
				" autoSizeDesired=" + autoSizeDesired + ",\n" +
				" storageSize=" + storageSize + ",\n" +
				" storageSizeDesired=" + storageSizeDesired + ",\n" +
				" minStorageSize=" + minStorageSize + ",\n" +
				" minStorageSizeDesired=" + minStorageSizeDesired + ",\n" +
				" chunkSize=" + chunkSize + ",\n" +
				" volumeType=" + volumeType : "") +
			(type == AZURE_BLOB ?
				",\n msTenantId=" + msTenantId + ",\n" +
				" msTenantIdDesired=" + msTenantIdDesired + ",\n" +
				" azureBlobContainer=" + container + ",\n" +
				" azureBlobContainerDesired=" + containerDesired
				: "") +

			(hasBucket ? strBucket + strBucketDesired : "") +
			(type == TYPE.DEDUPLICATION_APPLIANCE || typeDesired == TYPE.DEDUPLICATION_APPLIANCE ? ",\n" +
				" deviceType=" + deviceType + ",\n" +
				" deviceTypeDesired=" + deviceTypeDesired + ",\n" +
				" connectionType=" + connectionType + ",\n" +
				" connectionTypeDesired=" + connectionTypeDesired + ",\n" +
				" serverName=" + serverName + ",\n" +
				" serverNameDesired=" + serverNameDesired + ",\n" +
				" cofcIdentifier=" + cofcIdentifier + ",\n" +
				" cofcIdentifierDesired=" + cofcIdentifierDesired + ",\n" +
				" catalystStoreName=" + catalystStoreName + ",\n" +
				" catalystStoreNameDesired=" + catalystStoreNameDesired : "") +
			",\n federatedRepositoryId=" + federatedRepositoryId +
            ",\n repositoryType=" + repositoryType +
            ",\n enableLocation=" + enableLocation +
            ",\n enableLocationDesired=" + enableLocationDesired +
            ",\n location=" + location +
            ",\n locationDesired=" + locationDesired +
            ",\n azureBlobType=" + azureBlobType +
			",\n azureBlobTypeDesired=" + azureBlobTypeDesired +
			'}';
	}

	/**
	 * Reads the bucket field that matches the live type. That field must be set for the type,
	 * otherwise NullPointerException follows. Non-S3 types return null.
	 */
	public String getBucketName() {
		TYPE type = getType();

		if (type == AMAZON_S3) {
			return getBucket().getName();
		} else if (type == WASABI) {
			return getWasabiBucket().getName();
		} else if (type == BACKBLAZE) {
			return getBackblazeBucket().getName();
		} else if (type == S3_COMPATIBLE) {
			return getS3CompatibleBucket().getName();
        } else if (type == QUOBJECT) {
            return getQuObjectBucket().getName();
        }

		return null;
	}

	/**
	 * Only BACKBLAZE, S3_COMPATIBLE and QUOBJECT have a pinned key here; AMAZON_S3, WASABI and
	 * every other type return null. For those three types, the bucket and its discovery item must
	 * be present.
	 */
	public String getPinnedKey() {
		TYPE type = getType();

		if (type == BACKBLAZE) {
			return getBackblazeBucket().getDiscoveryItem().getPinnedKey();
		} else if (type == S3_COMPATIBLE) {
			return getS3CompatibleBucket().getDiscoveryItem().getPinnedKey();
        } else if (type == QUOBJECT) {
            return getQuObjectBucket().getDiscoveryItem().getPinnedKey();
        }
        return null;
	}

	/**
	 * Types other than BACKBLAZE, S3_COMPATIBLE and QUOBJECT are reported accessible without any
	 * check. For those three, the matching bucket must be set.
	 */
	public boolean isAccessibleBucket() {
		TYPE type = getType();

		if (type == BACKBLAZE) {
			return getBackblazeBucket().isAccessible();
		} else if (type == S3_COMPATIBLE) {
			return getS3CompatibleBucket().isAccessible();
        } else if (type == QUOBJECT) {
            return getQuObjectBucket().isAccessible();
        }
        return true;
	}

	/**
	 * Locked only when stateInfo exists, federatedRepositoryId is above 0 and the federated state
	 * is LOCKED.
	 */
	public boolean isFederatedRepositoryMemberLocked() {
		return stateInfo != null
			&& isFederatedRepositoryMember()
			&& StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED.equals(stateInfo.getFederatedRepositoryState());
	}

	/**
	 * Detaches the repository from its federation and records USER as the reason; stateInfo must
	 * be set.
	 */
	public void resetFederatedRepositoryMemberState() {
		setFederatedRepositoryId(null);
		getStateInfo()
			.setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
			.setFederatedRepositoryStateReason(StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
	}

	/**
	 * A null azureBlobType counts as PAGE_BLOB, so only an explicit BLOCK_BLOB excludes an
	 * AZURE_BLOB repository.
	 */
	public boolean isAzurePageBlobRepository() {
		return getType() == AZURE_BLOB
			&& (getAzureBlobType() == null || getAzureBlobType().equals(AZURE_BLOB_TYPE.PAGE_BLOB));
	}

	/**
	 * Set by cloneInstance when its argument is non-null. Allocated repositories cannot take over
	 * a lock.
	 */
	public boolean isAllocatedRepository() {
		return getMasterTenantVid() != null;
	}

	/**
	 * Each offer carries the alert error code that selects it: 0 for NONE, 1 for
	 * PREVIOUS_TRANSPORTER and 2 for LOCK_HOLDER.
	 */
	public enum LOCK_TAKEOVER_OFFER {
		NONE(0),
		PREVIOUS_TRANSPORTER(1),
		LOCK_HOLDER(2);

		@Getter
		private final long errorCode;

		LOCK_TAKEOVER_OFFER(long errorCode) {
			this.errorCode = errorCode;
		}

		/**
		 * Scans the three constants in order. Null and unknown codes, e.g. 7, fall through to
		 * NONE. The Long is unboxed only after the null check.
		 */
		public static LOCK_TAKEOVER_OFFER fromErrorCode(Long code) {
			for (LOCK_TAKEOVER_OFFER offer : LOCK_TAKEOVER_OFFER.values()) {
				if (code != null && code == offer.getErrorCode()) {
					return offer;
				}
			}

			return NONE;
		}
	}

	public enum DATA_STORAGE_TYPE {
		FOREVER_INCREMENTAL,
		INCREMENTAL_WITH_FULL_BACKUPS,
		SAAS_REPOSITORY
	}

	public enum S3_STORAGE_CLASS {
		STANDARD,
		STANDARD_INFREQUENT_ACCESS,
		ONE_ZONE_INFREQUENT_ACCESS
	}

	public enum S3_VENDOR {
		GENERIC,
		SYNOLOGY_C2,
		DATACORE_SWARM
	}

	public enum TYPE {
		SHARE,
		LOCAL,
		NFS_SHARE,
		AMAZON_EBS,
		AMAZON_S3,
		SAAS,
		DEDUPLICATION_APPLIANCE,
		WASABI,
		AZURE_BLOB,
		BACKBLAZE,
		S3_COMPATIBLE,
		FEDERATED,
		QUOBJECT;

		/**
		 * Holds the same five types that isS3Compatible accepts, so keep the two in step when
		 * adding a type. The getter hands out this array itself.
		 */
		private static final TYPE[] S3_COMPATIBLE_TYPE =
			{AMAZON_S3, WASABI, BACKBLAZE, S3_COMPATIBLE, QUOBJECT};

		public static TYPE[] getS3Compatible() {
			return S3_COMPATIBLE_TYPE;
		}

		public static boolean isS3Compatible(TYPE type) {
			return type == AMAZON_S3
				|| type == WASABI
				|| type == BACKBLAZE
				|| type == S3_COMPATIBLE
                || type == QUOBJECT;
        }

		/**
		 * Only NEC_HYDRASTOR and DELL_EMC appliances qualify; DEVICE_TYPE.HPE gives false.
		 */
		public static boolean isDeduplicationAppliance(final TYPE type, final DEVICE_TYPE deviceType) {
			return type == DEDUPLICATION_APPLIANCE
				&& (deviceType == DEVICE_TYPE.NEC_HYDRASTOR || deviceType == DEVICE_TYPE.DELL_EMC);
		}

		public static boolean isDellEmc(TYPE type, DEVICE_TYPE deviceType) {
			return type == DEDUPLICATION_APPLIANCE && deviceType == DEVICE_TYPE.DELL_EMC;
		}

		/**
		 * The S3-compatible family plus AZURE_BLOB; hasCapacity returns false for these.
		 */
		public static boolean isCloudRepository(TYPE type) {
			return isS3Compatible(type) || type == AZURE_BLOB;
		}

		public static boolean supportsS3ObjectLock(TYPE type) {
			return type == AMAZON_S3;
		}

		/**
		 * && binds tighter than ||, so LOCAL and AMAZON_EBS qualify outright, while an appliance
		 * needs a qualifying device and a true backupImmutabilitySupport. That flag is unboxed
		 * only in the appliance case, where a null value would throw NullPointerException.
		 */
		public static boolean supportsLocalObjectLock(BackupRepository br) {
			TYPE type = br.getType();

			return type == LOCAL
				|| type == AMAZON_EBS
				|| isDeduplicationAppliance(type, br.getDeviceType()) && br.getBackupImmutabilitySupport();
		}

		public static boolean supportAzureBlobObjectLock(TYPE type) {
			return type == AZURE_BLOB;
		}

		public static boolean isSaasRepository(TYPE type) {
			return type == SAAS;
		}
	}

	public enum DEVICE_TYPE {
		DELL_EMC,
		HPE,
		NEC_HYDRASTOR
	}

	public enum CONNECTION_TYPE {
		FIBRE_CHANNEL,
		IP
	}

	public enum REPOSITORY_TYPE {
		NORMAL,
		FEDERATED,
		FI_JOB_FEDERATED
	}

	public enum AZURE_BLOB_TYPE {
		BLOCK_BLOB,
		PAGE_BLOB
	}
}
