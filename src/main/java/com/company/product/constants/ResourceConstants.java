/*
 * Defines every resource kind the product tracks as an enum constant carrying a string value, plus
 * fixed sets that group some kinds by name. Lookups turn a stored string or a numeric id back into
 * a constant by scanning all constants in declaration order. The numeric id is not stored: it is
 * recomputed from the string value on each call, so changing a value changes its id.
 */
package com.company.product.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class ResourceConstants {

	public enum TYPE implements HasTypeId{
		UNKNOWN("UNKNOWN"),
		BACKUP_REPOSITORY("BACKUP_REPOSITORY"),
		BACKUP_REPOSITORY_PHY("BACKUP_REPOSITORY_PHY"),
		REPO_MAINTENANCE_EXECUTION("REPO_MAINTENANCE_EXECUTION"),
		BACKUP_OBJECT("BACKUP_OBJECT"),
		BACKUP_OBJECT_PHY("BACKUP_OBJECT_PHY"),
		JOB("JOB"),
		JOB_EXECUTION("JOB_EXECUTION"),
		JOB_EXECUTION_STEP("JOB_EXECUTION_STEP"),
		JOB_OBJECT("JOB_OBJECT"),
		CHILD_JOB_OBJECT("CHILD_JOB_OBJECT"),
		JOB_SUMMARY_OBSERVATION("JOB_SUMMARY_OBSERVATION"),
		SITE_RECOVERY_ACTION("SITE_RECOVERY_ACTION"),
		SITE_RECOVERY_FAILOVER_ACTION_OBJECT("SITE_RECOVERY_FAILOVER_ACTION_OBJECT"),
		SITE_RECOVERY_FAILBACK_ACTION_OBJECT("SITE_RECOVERY_FAILBACK_ACTION_OBJECT"),
		VIRTUAL_CONTAINER("VIRTUAL_CONTAINER"),
		LICENSE("LICENSE"),
		EVENT("EVENT"),
		GROUP("GROUP"),
		USER("USER"),
		SAVEPOINT("SAVEPOINT"),
		SAVEPOINT_DISK("SAVEPOINT_DISK"),
		SAVEPOINT_NIC("SAVEPOINT_NIC"),
		VHOST("VHOST"),
		VDISK("VDISK"),
		VNIC("VNIC"),
		TRANSPORTER("TRANSPORTER"),
		TRANSPORTER_POOL("TRANSPORTER_POOL"),
		TENANT("TENANT"),
		SUPPORT_BUNDLE("SUPPORT_BUNDLE"),
		CERTIFICATE("CERTIFICATE"),
		CREDENTIAL("CREDENTIAL"),
		RE_IP_RULE("RE_IP_RULE"),
		NETWORK_MAPPING("NETWORK_MAPPING"),
		SCAN_SERVER("SCAN_SERVER"),
		AGENT("AGENT"),
		MOUNTED_TARGETS("MOUNTED_TARGETS"),
		PHYSICAL_MACHINE("PHYSICAL_MACHINE"),
		AUTO_UPDATE_EXECUTION("AUTO_UPDATE_EXECUTION"),
		ROLE("ROLE"),
		AD_GROUP("AD_GROUP"),
		AD_DOMAIN("AD_DOMAIN"),
		TAPE_DEVICE("TAPE_DEVICE"),        
		TAPE_STANDALONE_DRIVE("TAPE_STANDALONE_DRIVE"),    	
		TAPE_LIBRARY("TAPE_LIBRARY"),
		TAPE_LIBRARY_CHANGER("TAPE_LIBRARY_CHANGER"),
		TAPE_LIBRARY_DRIVE("TAPE_LIBRARY_DRIVE"),
		TAPE_LIBRARY_SLOT("TAPE_LIBRARY_SLOT"),
		TAPE_LIBRARY_NORMAL_SLOT("TAPE_LIBRARY_NORMAL_SLOT"),
		TAPE_LIBRARY_MAIL_SLOT("TAPE_LIBRARY_MAIL_SLOT"),
		TAPE_CARTRIDGE("TAPE_CARTRIDGE"),
		TAPE_LOCATION("TAPE_LOCATION"),
		TAPE_MEDIA_POOL("TAPE_MEDIA_POOL"),
		SELF_BACKUP_EXECUTION("SELF_BACKUP_EXECUTION"),
		/**
		 * The value differs from the constant name only here, so toString and getValue give "2FA"
		 * while getTypeName gives "TWO_FA", and getByValue("TWO_FA") returns null.
		 */
		TWO_FA("2FA"),
		AUTOMATION_WORKFLOW("AUTOMATION_WORKFLOW"),
		RUN_SHELL_SCRIPT_ACTION("RUN_SHELL_SCRIPT_ACTION"),
		ALERT_TEMPLATE("ALERT_TEMPLATE"),
		ALERT_HISTORY("ALERT_HISTORY"),
		MONITORING_REPORT("MONITORING_REPORT"),
		MONITORING_REPORT_GROUP("MONITORING_REPORT_GROUP"),
		MONITORING_REPORT_OBJECT("MONITORING_REPORT_OBJECT"),
		MONITORING_REPORT_CONTAINER("MONITORING_REPORT_CONTAINER"),
		PENDING_TRANSPORTER_REQUEST("PENDING_TRANSPORTER_REQUEST"),
		UNCOMMITTED_BACKUP_OBJECT("UNCOMMITTED_BACKUP_OBJECT"),
		UNCOMMITTED_SAVEPOINT("UNCOMMITTED_SAVEPOINT"),
		AWS_KMS("AWS_KMS"),
		ACTIVITY("ACTIVITY"),
		SELF_BACKUP_OPTIONS("SELF_BACKUP_OPTIONS"),
		UNRELEASE_SAVEPOINT("UNRELEASE_SAVEPOINT"),
		RANSOMWARE_EXCLUSION_OBJECT("RANSOMWARE_EXCLUSION_OBJECT"),
		RANSOMWARE_EXCLUSION_CONTAINER("RANSOMWARE_EXCLUSION_CONTAINER"),
		RANSOMWARE_SCAN_CONFIGURATION("RANSOMWARE_SCAN_CONFIGURATION");

		/**
		 * This is the string returned by toString and getValue; for all constants except TWO_FA it
		 * equals name().
		 */
		String value;
		TYPE(String value){
			this.value = value;
		}
		public String toString(){
			return value;
		}
		@Override
		public String getValue() {
			return value;
		}

		/**
		 * This overload takes a String and does not override Object.equals, so it runs only when
		 * the argument's static type is String; it compares against value, not the constant name.
		 */
		public boolean equals(String val){
			return this.value.equals(val);
		}

		/**
		 * The match is exact and case-sensitive; an unknown string, null, or a name that differs
		 * from its value gives null.
		 */
		public static TYPE getByValue(String t) {
			for(TYPE val : TYPE.values()) {
				if (val.getValue().equals(t)) {
					return val;
				}
			}
			return null;
		}
		/**
		 * A null argument gives null, because Long.equals(null) is false; if two values ever
		 * hashed alike, the constant declared first would be returned.
		 */
		public static TYPE getByTypeUuid(Long typeUuid) {
			for(TYPE val : TYPE.values()) {
				if (val.getTypeUuid().equals(typeUuid)) {
					return val;
				}
			}
			return null;
		}
		@Override
		public Long getTypeUuid() {
			return  (long) value.hashCode() ;
		}
		@Override
		public String getTypeName() {
			return name();
		}
	}
	
	/**
	 * These sets hold constant names from getTypeName, not values; they also match values only
	 * because each listed constant has the same name and value.
	 */
	public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(TYPE.VDISK.getTypeName(), TYPE.SAVEPOINT_DISK.getTypeName());
	public static final Set<String> VIRTUAL_NICS  = CollectionUtils.set(TYPE.VNIC.getTypeName(),  TYPE.SAVEPOINT_NIC.getTypeName());
	
	public static final Set<String> STORAGES = CollectionUtils.set(TYPE.BACKUP_REPOSITORY.getTypeName(),
			TYPE.BACKUP_REPOSITORY_PHY.getTypeName());
	
	public static final Set<String> BACKUPS = CollectionUtils.set(TYPE.BACKUP_OBJECT.getTypeName());
}
