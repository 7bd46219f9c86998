/*
 * Persists one component-level mapping that belongs to a job object as a JPA entity. It links a
 * source component, identified by sourceVid and sourceIdentifier, to a target. Most target-side
 * settings come in pairs: a plain field and a field with a Current suffix (target vid, target,
 * type, availability zone, security groups, primary IP, VLAN mode and VLAN id). The disk
 * controller type and target network vid have no such pair. Callers fill the entity through
 * setters that return the same instance so calls chain; setSourceComponent derives the source
 * identifier from a disk or NIC object.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Field access means the persistence provider reads and writes the fields directly, so any logic
 * later added to these setters would not run when rows are loaded; the READ_WRITE strategy lets
 * Hibernate's second-level cache keep entries consistent across updates.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "JobObjectComponentMappings")
@Access(AccessType.FIELD)
public class JobObjectComponentMapping implements ComponentMapping {

	/**
	 * The database identity column assigns the value on insert, so a new instance normally holds
	 * null here until it is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long	id;

	/**
	 * Because insertable and updatable are false, setting this field never writes the JobObjectId
	 * column; the parent is fetched lazily on first access, and this class exposes no accessor for
	 * it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="JobObjectId", insertable=false, updatable=false)
	private JobObject jobObject;		

	@Basic(optional = true)
	@Column(name = "SourceVid", nullable = true)
	private String sourceVid;

	/**
	 * Filled by setSourceComponent from the disk or NIC identifier, or set directly.
	 */
	@Basic(optional = true)
	@Column(name = "SourceIdentifier", nullable = true)
	private String sourceIdentifier;

	@Basic(optional = true)	
	@Column(name = "TargetVid", nullable = true)	
	private String targetVid;
	
	@Basic(optional = true)
	@Column(name = "TargetCurrentVid", nullable = true)
	private String targetCurrentVid;

	@Basic(optional = true)
	@Column(name = "Target", nullable = true)	
	private String target;
	
	@Basic(optional = true)
	@Column(name = "TargetCurrent", nullable = true)
	private String targetCurrent;
	
	@Basic
	@Column(name = "Type", nullable = false)	
	private MAPPING_TYPE type;

	/**
	 * Declared non-null like type, so both must be set before the row is flushed.
	 */
	@Basic
	@Column(name = "TypeCurrent", nullable = false)	
	private MAPPING_TYPE typeCurrent; 
	
	@Basic(optional = true)	
	@Column(name = "AvailabilityZoneVid", nullable = true)	
	private String availabilityZoneVid;
	
	@Basic(optional = true)	
	@Column(name = "AvailabilityZoneCurrentVid", nullable = true)	
	private String availabilityZoneCurrentVid;	  

	/**
	 * Kept as a single string column; this class does no splitting or joining of the values.
	 */
	@Basic(optional = true)	
	@Column(name = "SecurityGroupVids", nullable = true)	
	private String securityGroupVids;
	
	@Basic(optional = true)	
	@Column(name = "SecurityGroupCurrentVids", nullable = true)	
	private String securityGroupCurrentVids;	  

	@Basic(optional = true)	
	@Column(name = "PrimaryIp", nullable = true)	
	private String primaryIp;
	
	@Basic(optional = true)	
	@Column(name = "PrimaryIpCurrent", nullable = true)	
	private String primaryIpCurrent;
		
	/**
	 * Stored by constant name, so renaming a VLAN_MODE constant would leave existing rows
	 * unreadable while reordering is harmless.
	 */
	@Enumerated(EnumType.STRING)
	@Basic(optional = true)	
	@Column(name = "VlanMode", nullable = true)	
	private NetworkMapping.VLAN_MODE vlanMode;
	
	@Enumerated(EnumType.STRING)
	@Basic(optional = true)	
	@Column(name = "VlanModeCurrent", nullable = true)	
	private NetworkMapping.VLAN_MODE vlanModeCurrent;
	
	/**
	 * A boxed Integer so that null means unset rather than VLAN 0.
	 */
	@Basic(optional = true)	
	@Column(name = "VlanId", nullable = true)	
	private Integer vlanId;
	
	@Basic(optional = true)	
	@Column(name = "VlanIdCurrent", nullable = true)	
	private Integer vlanIdCurrent;
	
	@Basic(optional = true)	
	@Column(name = "DiskControllerType", nullable = true)	
	private DISK_CONTROLLER_TYPE diskControllerType;
	
	@Basic(optional = true)	
	@Column(name = "TargetNetworkVid", nullable = true)	
	private String targetNetworkVid;
	
	/**
	 * JPA needs this no-argument constructor to instantiate rows when loading.
	 */
	public JobObjectComponentMapping() {}

	/* {@inheritDoc} */
	@Override
	public Long getId() {
		return id;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setId(Long id) {
		this.id = id;
		// Returning the same instance lets calls chain; setters declared with this class as return
		// type keep the concrete type in a chain, the others narrow it to ComponentMapping.
		return this;
	}
	
	/* {@inheritDoc} */	
	@Override
	public String getSourceVid() {
		return sourceVid;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setSourceVid(String sourceVid) {
		this.sourceVid = sourceVid;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public String getTargetVid() {
		return targetVid;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setTargetVid(String targetVid) {
		this.targetVid = targetVid;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public String getTargetCurrentVid() {
		return targetCurrentVid;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setTargetCurrentVid(String targetCurrentVid) {
		this.targetCurrentVid = targetCurrentVid;
		return this;
	}

	/* {@inheritDoc} */
	@Override
	public MAPPING_TYPE getType() {
		return type;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setType(MAPPING_TYPE type) {
		this.type = type;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public MAPPING_TYPE getTypeCurrent() {
		return typeCurrent;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setTypeCurrent(MAPPING_TYPE typeCurrent) {
		this.typeCurrent = typeCurrent;
		return this;
	}

	/* {@inheritDoc} */
	@Override
	public String getTarget() {
		return target;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setTarget(String target) {
		this.target = target;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public String getTargetCurrent() {
		return targetCurrent;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setTargetCurrent(String targetCurrent) {
		this.targetCurrent = targetCurrent;
		return this;
	}

	/* {@inheritDoc} */
	@Override
	public String getSourceIdentifier() {
		return sourceIdentifier;
	}

	/* {@inheritDoc} */	
	@Override
	public JobObjectComponentMapping setSourceIdentifier(String sourceIdentifier) {
		this.sourceIdentifier = sourceIdentifier;
		return this;
	}

	/* {@inheritDoc} */
	@Override
	public String getAvailabilityZoneVid() {
		return availabilityZoneVid;
	}

	/* {@inheritDoc} */	
	@Override
	public JobObjectComponentMapping setAvailabilityZoneVid(String availabilityZoneVid) {
		this.availabilityZoneVid = availabilityZoneVid;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public String getSecurityGroupVids() {
		return securityGroupVids;
	}

	/* {@inheritDoc} */	
	@Override
	public JobObjectComponentMapping setSecurityGroupVids(String securityGroupVids) {
		this.securityGroupVids = securityGroupVids;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public String getPrimaryIp() {
		return primaryIp;
	}

	/* {@inheritDoc} */	
	@Override
	public JobObjectComponentMapping setPrimaryIp(String primaryIp) {
		this.primaryIp = primaryIp;
		return this;
	}

	/* {@inheritDoc} */
	@Override
	public String getAvailabilityZoneCurrentVid() {
		return availabilityZoneCurrentVid;
	}

	/* {@inheritDoc} */	
	@Override
	public JobObjectComponentMapping setAvailabilityZoneCurrentVid(String availabilityZoneCurrentVid) {
		this.availabilityZoneCurrentVid = availabilityZoneCurrentVid;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public String getSecurityGroupCurrentVids() {
		return securityGroupCurrentVids;
	}

	/* {@inheritDoc} */	
	@Override
	public JobObjectComponentMapping setSecurityGroupCurrentVids(String securityGroupCurrentVids) {
		this.securityGroupCurrentVids = securityGroupCurrentVids;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public String getPrimaryIpCurrent() {
		return primaryIpCurrent;
	}

	/* {@inheritDoc} */	
	@Override
	public JobObjectComponentMapping setPrimaryIpCurrent(String primaryIpCurrent) {
		this.primaryIpCurrent = primaryIpCurrent;
		return this;
	}

	/* {@inheritDoc} */
	@Override
	public DISK_CONTROLLER_TYPE getDiskControllerType() {
		return diskControllerType;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType) {
		this.diskControllerType = diskControllerType;
		return this;
	}

	/* {@inheritDoc} */	
	@Override
	public ComponentMapping setSourceComponent(Identifiable component) {
		
		// The disk check runs first; for example, a VmVirtualDisk sets sourceIdentifier to its
		// disk identifier, and a VmVirtualNic sets it to its NIC identifier; sourceVid is never
		// touched here.
		if(component instanceof VmVirtualDisk)
			setSourceIdentifier(((VmVirtualDisk) component).getDiskIdentifier());
		else if(component instanceof VmVirtualNic)
			setSourceIdentifier(((VmVirtualNic) component).getNicIdentifier());
		
		// For null or any other component type neither instanceof matches, so the earlier
		// sourceIdentifier is kept unchanged and the call still returns this.
		return this;
	}
	
	/* {@inheritDoc} */	
	@Override
	public String getTargetNetworkVid() {
		return targetNetworkVid;
	}

	/* {@inheritDoc} */
	@Override
	public JobObjectComponentMapping setTargetNetworkVid(final String targetNetworkVid) {
		// Target network vid has no Current counterpart, so this single value is all that is
		// stored for it.
		this.targetNetworkVid = targetNetworkVid;
		return this;
	}

	// {@inheritDoc}
	@Override
	public NetworkMapping.VLAN_MODE getVlanMode() {
		// May be null, since the column is optional.
		return vlanMode;
	}

	// {@inheritDoc}
	@Override
	public ComponentMapping setVlanMode(NetworkMapping.VLAN_MODE vlanMode) {
		this.vlanMode = vlanMode;
		return this;
	}

	// {@inheritDoc}
	@Override
	public NetworkMapping.VLAN_MODE getVlanModeCurrent() {
		return vlanModeCurrent;
	}
	
	// {@inheritDoc}
	@Override
	public ComponentMapping setVlanModeCurrent(NetworkMapping.VLAN_MODE vlanModeCurrent) {
		this.vlanModeCurrent = vlanModeCurrent;
		return this;
	}

	// {@inheritDoc}
	@Override
	public Integer getVlanId() {
		return vlanId;
	}

	// {@inheritDoc}
	@Override
	public ComponentMapping setVlanId(Integer vlanId) {
		this.vlanId = vlanId;
		return this;
	}

	// {@inheritDoc}
	@Override
	public Integer getVlanIdCurrent() {
		// Read independently of vlanId; nothing here keeps the two VLAN id fields in step.
		return vlanIdCurrent;
	}

	// {@inheritDoc}
	@Override
	public ComponentMapping setVlanIdCurrent(Integer vlanIdCurrent) {
		// Accepts null, which clears the stored current VLAN id on the next flush.
		this.vlanIdCurrent = vlanIdCurrent;
		return this;
	}
}
