package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ObjectUtils;

import java.util.List;

/**
 * A mapping of a source component to a target. Each editable field holds a pending value and a
 * "Current" value that was last applied. Setters return this so that calls can be chained.
 */
public interface ComponentMapping {
	
	public enum MAPPING_TYPE { SKIP, NORMAL }
	public enum DISK_CONTROLLER_TYPE { KEEP_SOURCE_CONFIGURATION, SCSI_LSI_LOGIC_SAS, SCSI_LSI_LOGIC_PARALLEL, SCSI_VMWARE_PARAVIRTUAL, SCSI_BUSLOGIC_PARALLEL, IDE, SATA, NVME }
	
	/**
	 * @return the ComponentMapping database id
	 */
	Long getId();
	
	/**
	 * @param id the ComponentMapping database id
	 */
	ComponentMapping setId(Long id);		
	
	/**
	 * @return the sourceVid
	 */
	String getSourceVid();
	
	/**
	 * @param sourceVid the sourceVid to set
	 */
	ComponentMapping setSourceVid(String sourceVid);
	
	/**
	 * @return the targetVid
	 */	
	String getTargetVid();
	
	/**
	 * @param targetVid the targetVid to set
	 */	
	ComponentMapping setTargetVid(String targetVid);
	
	/**
	 * @return the targetCurrentVid
	 */	
	String getTargetCurrentVid();
	
	/**
	 * @param targetCurrentVid the targetCurrentVid to set
	 */	
	ComponentMapping setTargetCurrentVid(String targetCurrentVid);
	
	/**
	 * @return the type
	 */	
	MAPPING_TYPE getType();	
	
	/**
	 * @param type the type to set
	 */		
	ComponentMapping setType(MAPPING_TYPE type);	
	
	/**
	 * @return the typeCurrent
	 */	
	MAPPING_TYPE getTypeCurrent();	
	
	/**
	 * @param typeCurrent the typeCurrent to set
	 */		
	ComponentMapping setTypeCurrent(MAPPING_TYPE typeCurrent);	
	
	/**
	 * @return the target
	 */	
	public String getTarget();
	
	/**
	 * @param target the target to set
	 */		
	ComponentMapping setTarget(String target);	
	
	/**
	 * @return the targetCurrent
	 */	
	public String getTargetCurrent();
	
	/**
	 * @param targetCurrent the targetCurrent to set
	 */		
	ComponentMapping setTargetCurrent(String targetCurrent);	
	
	/**
	 * @return the sourceIdentifier
	 */
	String getSourceIdentifier();
	
	/**
	 * @param sourceIdentifier the sourceIdentifier to set
	 */
	ComponentMapping setSourceIdentifier(String sourceIdentifier);	
	
	/**
	 * @param source the source component's identifiable core interface
	 */
	ComponentMapping setSourceComponent(Identifiable source);
	
	/**
	 * @param availabilityZoneVid the source availabilityZoneVid
	 */
	ComponentMapping setAvailabilityZoneVid(String availabilityZoneVid);
	
	/**
	 * @return the source availabilityZoneVid
	 */
	String getAvailabilityZoneVid();
	
	/**
	 * @param availabilityZoneCurrentVid the targetCurrent availabilityZoneCurrentVid
	 */
	ComponentMapping setAvailabilityZoneCurrentVid(String availabilityZoneCurrentVid);
	
	/**
	 * @return the targetCurrent availabilityZoneCurrentVid
	 */
	String getAvailabilityZoneCurrentVid();
	
	/**
	 * @param securityGroupVids comma seperated list of security groups (source)
	 */
	ComponentMapping setSecurityGroupVids(String securityGroupVids);
	
	/**
	 * @return the comma seperated list of security groups (source)
	 */
	String getSecurityGroupVids();
	
	/**
	 * @param securityGroupVidList securityGroupVidList (source)
	 */
	default ComponentMapping setSecurityGroupVidList(List<String> securityGroupVidList) {
		// The list form is derived from the string form. Only the string passes through
		// setSecurityGroupVids, so an implementation stores nothing extra for the list.
		return setSecurityGroupVids(CommonUtils.getItemString(securityGroupVidList));
	}
	
	/**
	 * @return the securityGroupVidList (source)
	 */
	default List<String> getSecurityGroupVidList() {
		// Changing the returned list is not written back. Pass the list to setSecurityGroupVidList
		// to store it.
		return CommonUtils.getItemList(getSecurityGroupVids());
	}
	
	/**
	 * @param securityGroupCurrentVids comma seperated list of securityGroupCurrentVids (targetCurrent)
	 */
	ComponentMapping setSecurityGroupCurrentVids(String securityGroupCurrentVids);
	
	/**
	 * @return the comma seperated list of securityGroupCurrentVids (targetCurrent)
	 */
	String getSecurityGroupCurrentVids();
	
	/**
	 * @param securityGroupCurrentVidList securityGroupCurrentVidList (targetCurrent)
	 */
	default ComponentMapping setSecurityGroupCurrentVidList(List<String> securityGroupCurrentVidList) {
		return setSecurityGroupCurrentVids(CommonUtils.getItemString(securityGroupCurrentVidList));
	}
	
	/**
	 * @return the securityGroupCurrentVidList (targetCurrent)
	 */
	default List<String> getSecurityGroupCurrentVidList() {
		return CommonUtils.getItemList(getSecurityGroupCurrentVids());
	}
	
	/**
	 * @param primaryIp primaryIp
	 */
	ComponentMapping setPrimaryIp(String primaryIp);
	
	/**
	 * @return the primaryIp
	 */
	String getPrimaryIp();
	
	/**
	 * @param primaryIpCurrent primaryIpCurrent (targetCurrent)
	 */
	ComponentMapping setPrimaryIpCurrent(String primaryIpCurrent);
	
	/**
	 * @return the primaryIpCurrent (targetCurrent)
	 */
	String getPrimaryIpCurrent();
	
	/**
	 * @return the diskControllerType
	 */
	public DISK_CONTROLLER_TYPE getDiskControllerType();

	/**
	 * @param diskControllerType the diskControllerType to set
	 */
	ComponentMapping setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType);

	/**
	 * @return the targetNetworkVid
	 */
	public String getTargetNetworkVid();
	
	/**
	 * @param targetNetworkVid the targetNetworkVid to set
	 */
	public ComponentMapping setTargetNetworkVid(String targetNetworkVid);

	/**
	 * @return the vlanMode
	 */
	default NetworkMapping.VLAN_MODE getVlanMode() {
		// The VLAN defaults keep nothing: the getters return null and the setters ignore the
		// value. An implementation that does not override them never reports a VLAN change,
		// because both modes resolve to INHERIT and both ids are null.
		return null;
	}
	
	/**
	 * @param vlanMode the vlanMode to set
	 */
	default ComponentMapping setVlanMode(NetworkMapping.VLAN_MODE vlanMode) {
		return this;
	}	

	/**
	 * @return the vlanId
	 */
	default Integer getVlanId() {
		return null;
	}
	
	/**
	 * @param vlanId the vlanId to set
	 */
	default ComponentMapping setVlanId(Integer vlanId) {
		return this;
	}		
	
	/**
	 * @return the vlanModeCurrent
	 */
	default NetworkMapping.VLAN_MODE getVlanModeCurrent() {
		return null;
	}
	
	/**
	 * @param vlanModeCurrent the vlanModeCurrent to set
	 */
	default ComponentMapping setVlanModeCurrent(NetworkMapping.VLAN_MODE vlanModeCurrent) {
		return this;
	}	

	/**
	 * @return the vlanIdCurrent
	 */
	default Integer getVlanIdCurrent() {
		return null;	}
	
	/**
	 * @param vlanIdCurrent the vlanIdCurrent to set
	 */
	default ComponentMapping setVlanIdCurrent(Integer vlanIdCurrent) {
		return this;
	}	
	
	/**
	 * @return the resolveVlanMode: INHERIT by default
	 */
	default NetworkMapping.VLAN_MODE resolveVlanMode() {
		return resolveVlanMode(getVlanMode());
	}
	
	/**
	 * Exposed for conveniance to handle source vlan-mode edits
	 * @return the resolveVlanMode: INHERIT by default (if null)
	 */
	static NetworkMapping.VLAN_MODE resolveVlanMode(NetworkMapping.VLAN_MODE vlanMode) {
		// A null mode resolves to INHERIT, and any other mode is returned unchanged.
		return vlanMode == null? NetworkMapping.VLAN_MODE.INHERIT : vlanMode;
	}			
	
	/**
	 * Apply edit changes
	 */
	default void applyEditChanges() {
		
		// Copies each edited value onto its "Current" counterpart, in the same pairs that
		// hasEditChanges compares. With a non-null type, hasEditChanges returns false right after
		// this. The disk controller type and target network vid have no counterpart, so they are
		// neither applied nor compared.
		setTargetCurrentVid(getTargetVid());
		setTargetCurrent(getTarget());
		setTypeCurrent(getType());	
		setAvailabilityZoneCurrentVid(getAvailabilityZoneVid());
		setSecurityGroupCurrentVids(getSecurityGroupVids());
		setPrimaryIpCurrent(getPrimaryIp());
		setVlanModeCurrent(getVlanMode());
		setVlanIdCurrent(getVlanId());	
	}
	
	/**
	 * @return true if any edited value differs from its current (applied) value.
	 */
	default boolean hasEditChanges() {
		
		// The type must be non-null here, because equals is called on it directly; every other
		// pair below is compared null-safely.
		if( !getType().equals(getTypeCurrent()) )  return true;
		
		if( !ObjectUtils.safeEquals(getTargetVid(), getTargetCurrentVid()) ) return true;
		if( !ObjectUtils.safeEquals(getTarget(), getTargetCurrent()) ) return true;	
		if( !ObjectUtils.safeEquals(getAvailabilityZoneVid(), getAvailabilityZoneCurrentVid()) ) return true;
		if( !ObjectUtils.safeEquals(getSecurityGroupVids(), getSecurityGroupCurrentVids()) ) return true;
		// Both VLAN modes are resolved first, so a null on one side and INHERIT on the other count
		// as equal and report no change.
		if( !resolveVlanMode().equals(resolveVlanMode(getVlanModeCurrent())) ) return true;
		if( !ObjectUtils.safeEquals(getVlanId(), getVlanIdCurrent()) ) return true;
		if( !ObjectUtils.safeEquals(getPrimaryIp(), getPrimaryIpCurrent()) ) return true;
		
		return false;
	}
	
	/**
	 * @param type the MAPPING_TYPE to check
	 * @return true if type is skipped, else false
	 */	
	static boolean isSkipped(MAPPING_TYPE type) {
		// Null-safe: a null type is not skipped.
		return MAPPING_TYPE.SKIP.equals(type);
	}
	
	/**
	 * @return true if type is skipped, else false
	 */		
	default boolean isSkipped() {
		return isSkipped(this.getType());
	}	
	
	/**
	 * @return true if type isNormal, else false
	 */		
	default boolean isNormal() {
		// With a null type, both isNormal and isSkipped return false.
		return MAPPING_TYPE.NORMAL.equals(this.getType());
	}
	
}
