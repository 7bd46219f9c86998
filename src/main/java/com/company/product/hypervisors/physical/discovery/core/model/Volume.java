/*
 * Maps a volume discovered on a physical machine to a JPA entity, with its disks joined eagerly
 * through a link table, and answers two capability questions from the owning machine's OS type.
 * getSnapshotReadSupport and getSkipSupport switch on that type. For snapshot reads they match the
 * stored layout and file-system strings, ignoring case, against the alias lists kept in the
 * private enums. Both need physicalMachine to be set, since each of their branches reads its type
 * first. cloneInstance and updateItem share the private update method, which copies the
 * descriptive fields from another volume onto this one.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "PhysicalVolume")
@Table(name = "physical_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class Volume implements com.company.product.services.hypervisor.interfaces.Volume, CanAssignToTenant {
	
	public static final String PM_COLUMN="physicalMachine";
	
	/**
	 * Each layout constant holds every spelling it may be stored as, and a stored layout matches
	 * when it equals any of them ignoring case. For example both "SPAN" and "spanned" count as
	 * SPANNED.
	 */
	private enum VOLUME_LAYOUT {
		PARTITION("PARTITION", "PARTIZIONE"), SIMPLE("SIMPLE"), SPANNED("SPAN", "SPANNED"), STRIPE("STRIPE"), MIRROR("MIRROR"), RAID5("PARITY", "RAID-5");
		
		private final String[] names;
		
		VOLUME_LAYOUT(String... names) {
			this.names=names;
		}
		
		String[] getName() {
			return names;
		}
	}
	
	/**
	 * Only the name string is compared, ignoring case; the constant's position plays no part in
	 * matching.
	 */
	private enum FILE_SYSTEM {
		FAT32("FAT32"), NTFS("NTFS"), REFS("REFS"), EXT2("EXT2"), EXT3("EXT3"), EXT4("EXT4"), XFS("XFS"), REISER_FS("REISERFS"), SWAP("SWAP"),JFS("JFS"),JFS2("JFS2");
		
		private final String name;
		
		FILE_SYSTEM(String name) {
			this.name=name;
		}
		
		String getName() {
			return name;
		}
	}
	
	/**
	 * RAID5 is left out, so a Windows volume with layout "PARITY" or "RAID-5" never gets snapshot
	 * read support.
	 */
	private static List<VOLUME_LAYOUT> CAN_READ_SNAPSHOT_VOLUME_LAYOUTS=CollectionUtils.arl(VOLUME_LAYOUT.PARTITION, VOLUME_LAYOUT.SIMPLE, VOLUME_LAYOUT.SPANNED, VOLUME_LAYOUT.MIRROR, VOLUME_LAYOUT.STRIPE);
	
	private static List<FILE_SYSTEM> CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS=CollectionUtils.arl(FILE_SYSTEM.NTFS, FILE_SYSTEM.REFS);
	/**
	 * Linux accepts a wider set, including NTFS and FAT32, but getSnapshotReadSupport applies it
	 * only to LOGICAL volumes.
	 */
	private static List<FILE_SYSTEM> LINUX_CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS=CollectionUtils.arl(FILE_SYSTEM.EXT2, FILE_SYSTEM.EXT3, FILE_SYSTEM.EXT4, FILE_SYSTEM.XFS, FILE_SYSTEM.REISER_FS, FILE_SYSTEM.NTFS, FILE_SYSTEM.FAT32, FILE_SYSTEM.SWAP);
	private static List<FILE_SYSTEM> AIX_CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS=CollectionUtils.arl(FILE_SYSTEM.JFS, FILE_SYSTEM.JFS2);
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;
	
	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;
	
	@Basic
	@Column(name = "Path", nullable = true)
	private String path;
	
	@ManyToOne
	@JoinColumn(name = "PhysicalMachineId", nullable = false)
	private PhysicalMachine physicalMachine;
	
	/**
	 * Loaded eagerly through the physical_DisksVolumes link table, so every load of a volume also
	 * fetches its disks.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "physical_DisksVolumes", joinColumns = { @JoinColumn(name = "VolumeId", referencedColumnName = "Id") }, inverseJoinColumns = {
			@JoinColumn(name = "DiskId", referencedColumnName = "Id") })
	private List<Disk> disks;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;
	
	@Basic
	@Column(name = "Size", nullable = false)
	private Long size;
	
	@Basic
	@Column(name = "Type", nullable = true)
	private TYPE type;
	
	@Basic
	@Column(name = "FileSystem", nullable = true)
	private String fileSystem;

	@Basic
	@Column(name = "Layout", nullable = true)
	private String layout;
	
	@Basic
	@Column(name = "Location", nullable = true)
	private Integer location;
	
	/**
	 * Null is read as "no LVM volume" by getSkipSupport.
	 */
	@Basic
	@Column(name = "HasLvmVolume", nullable = true)
	private Boolean hasLvmVolume;
	
	@Basic
	@Column(name = "IsBoot", nullable = true)
	private Boolean isBoot;
	
	@Column(name = "Updated")
	@org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;
	
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;
	
	@Basic
	@Column(name = "VgName", nullable = true)
	private String vgName;
	
	public enum TYPE {
		PHYSICAL, LOGICAL
	}
	
	@Override
	public Long getId() {
		return id;
	}

	public Volume setId(Long id) {
		this.id=id;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public Volume setUuid(String uuid) {
		this.uuid=uuid;
		return this;
	}

	public List<Disk> getDisks() {
		return disks;
	}

	public Volume setDisks(List<Disk> disks) {
		this.disks=disks;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public Volume setName(String name) {
		this.name=name;
		return this;
	}

	public Long getSize() {
		return size;
	}

	public Volume setSize(Long size) {
		this.size=size;
		return this;
	}

	public TYPE getType() {
		return type;
	}

	public Volume setType(TYPE type) {
		this.type=type;
		return this;
	}

	public Integer getLocation() {
		return location;
	}

	public Volume setLocation(Integer location) {
		this.location=location;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public Volume setUpdated(DateTime updated) {
		this.updated=updated;
		return this;
	}

	public PhysicalMachine getPhysicalMachine() {
		return physicalMachine;
	}

	public Volume setPhysicalMachine(PhysicalMachine physicalMachine) {
		this.physicalMachine=physicalMachine;
		return this;
	}

	public String getPath() {
		return path;
	}

	public Volume setPath(String path) {
		this.path=path;
		return this;
	}

	public String getFileSystem() {
		return fileSystem;
	}

	public Volume setFileSystem(String fileSystem) {
		this.fileSystem=fileSystem;
		return this;
	}

	public String getLayout() {
		return layout;
	}

	public Volume setLayout(String layout) {
		this.layout = layout;
		return this;
	}

	public Boolean getHasLvmVolume() {
		return hasLvmVolume;
	}

	public String getVgName() {
		return vgName;
	}

	public Volume setVgName(String vgName) {
		this.vgName=vgName;
		return this;
	}
	
	/**
	 * Windows needs both an allowed layout and NTFS or REFS, AIX needs only JFS or JFS2, and Linux
	 * needs a LOGICAL type plus a listed file system. For example, a Windows volume with layout
	 * "span" and file system "ntfs" passes both checks and returns true, while a null layout
	 * returns false because equalsIgnoreCase(null) is false. Any other machine type throws
	 * FeatureNotSupportedException.
	 */
	@Override
	public Boolean getSnapshotReadSupport() {
		switch(getPhysicalMachine().getType()) {
			case WINDOWS:
				return canReadSnapshotLayout(getLayout()) && canReadSnapshotFileSystem(getFileSystem());
			case AIX:
				return canReadSnapshotFileSystem(getFileSystem());
			case LINUX:
				return TYPE.LOGICAL.equals(getType()) && canReadSnapshotFileSystem(getFileSystem());
			default:
				throw new FeatureNotSupportedException("Not supported");
		}
	}
	
	/**
	 * Windows volumes can always be skipped. On AIX and Linux only volumes not flagged as holding
	 * an LVM volume can be, with null counted as not flagged. Other machine types throw.
	 */
	@Override
	public Boolean getSkipSupport() {
		switch(getPhysicalMachine().getType()) {
			case WINDOWS:
				return true;
			case AIX: case LINUX:
				return getHasLvmVolume() == null || !getHasLvmVolume();
			default:
				throw new FeatureNotSupportedException("Not supported");
		}
	}

	/**
	 * Tries every alias of every allowed layout and returns true on the first case-insensitive
	 * match.
	 */
	private boolean canReadSnapshotLayout(String layout) {
		switch(getPhysicalMachine().getType()) {
			case WINDOWS:
				for(VOLUME_LAYOUT volumeLayout : CAN_READ_SNAPSHOT_VOLUME_LAYOUTS) {
					for(String name : volumeLayout.getName()) {
						if(name.equalsIgnoreCase(layout))
							return true;						
					}
				}
				return false;
			case AIX: case LINUX:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Picks the allowed list by machine type and returns true on the first case-insensitive name
	 * match. A null or unlisted file system returns false, as does any machine type that has no
	 * list.
	 */
	private boolean canReadSnapshotFileSystem(String fileSystem) {
		switch(getPhysicalMachine().getType()) {
			case WINDOWS:
				for(FILE_SYSTEM volumeFileSystem : CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS) {
					if(volumeFileSystem.getName().equalsIgnoreCase(fileSystem))
						return true;
				}
				return false;
			case AIX:
				for(FILE_SYSTEM volumeFileSystem : AIX_CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS) {
					if(volumeFileSystem.getName().equalsIgnoreCase(fileSystem))
						return true;
				}
				return false;
			case LINUX:				
				for(FILE_SYSTEM volumeFileSystem : LINUX_CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS) {
					if(volumeFileSystem.getName().equalsIgnoreCase(fileSystem))
						return true;
				}
				return false;
			default:
				return false;
		}
	}

	public Volume setHasLvmVolume(Boolean hasLvmVolume) {
		this.hasLvmVolume = hasLvmVolume;
		return this;
	}

	public Boolean isBoot() {
		return isBoot;
	}

	public Volume setIsBoot(Boolean isBoot) {
		this.isBoot = isBoot;
		return this;
	}

	@Override
	public String getVolumeIdentifier() {
		return uuid;
	}

	@Override
	public String getVolumePath() {
		return path;
	}

	@Override
	public Long getAllocatedInKb() {
		// Integer division truncates, so a size of 1536 gives 1 and any size under 1024 gives 0. A
		// null size fails on unboxing.
		return size / 1024L;
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public Volume setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid=masterTenantVid;
		return this;
	}
	
	/**
	 * The copy starts with the given tenant id and takes its descriptive fields from this volume;
	 * it gets no id, machine or disks from here.
	 */
	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		Volume volume = new Volume().setMasterTenantVid(masterTenantVid);
		volume.update(this);
		return volume;
	}

	/**
	 * The cast throws ClassCastException when newItem is not this Volume class.
	 */
	@Override
	public Identifiable updateItem(Identifiable newItem) {
		update((Volume) newItem);
		return this;
	}

	/**
	 * Copies file system, LVM flag, boot flag, layout, location, name, path, size, type and uuid.
	 * Id, machine, disks, updated time, VG name and tenant id keep their current values.
	 */
	private void update(Volume volume) {
		this.setFileSystem(volume.getFileSystem()).setHasLvmVolume(volume.getHasLvmVolume()).setIsBoot(volume.isBoot()).setLayout(volume.getLayout()).setLocation(volume.getLocation())
				.setName(volume.getName()).setPath(volume.getPath()).setSize(volume.getSize()).setType(volume.getType()).setUuid(volume.getUuid());
	}
}
