/*
 * Persists one search rule of a policy: a search type, a condition with its criteria, an optional
 * second condition and criteria, and optional size, power-state and location filters, placed by
 * position inside its PolicyRuleGroup. The group writes the foreign key, and this side only reads
 * it. Helpers derive values from the stored fields. The size conversions scale size by a factor
 * chosen from sizeType, getHvType maps the search type's name prefix to a CommonConstants.HvType,
 * and isNegativeSearchConditions tells whether the rule's condition, or both of its conditions,
 * negate a match.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "PolicyRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class PolicyRule implements Identifiable {
    /**
     * Constant names start with a platform prefix that getHvType matches against, so renaming a
     * constant or adding one under a new prefix changes which HvType that rule reports.
     */
    public enum SEARCH_TYPE {
        BACKUP_OBJECT_NAME, BACKUP_OBJECT_LOCATION,

        VMWARE_VM_NAME, VMWARE_VM_TAG, VMWARE_VM_LOCATION, VMWARE_NAME_OF_VM_DATASTORE, VMWARE_NAME_OF_VM_NETWORK,
        VMWARE_SIZE_OF_VM, VMWARE_AMOUNT_OF_VM_RAM, VMWARE_NUMBER_OF_CPU, VMWARE_VM_POWER_STATE, VMWARE_IP_ADDRESS,
        VMWARE_REPLICA_NAME, VMWARE_REPLICA_LOCATION, VMWARE_NAME_OF_REPLICA_DATASTORE, VMWARE_NAME_OF_REPLICA_NETWORK,
        VMWARE_SIZE_OF_REPLICA, VMWARE_AMOUNT_OF_REPLICA_RAM, VMWARE_NUMBER_OF_REPLICA_CPU,

        HYPERV_VM_NAME, HYPERV_VM_LOCATION, HYPERV_VM_PATH,
        HYPERV_NAME_OF_NETWORK, HYPERV_SIZE_OF_VM, HYPERV_AMOUNT_OF_VM_RAM, HYPERV_NUMBER_OF_CPU, HYPERV_VM_POWER_STATE,
        HYPERV_IP_ADDRESS, HYPERV_REPLICA_NAME, HYPERV_REPLICA_LOCATION, HYPERV_REPLICA_PATH,
        HYPERV_NAME_OF_REPLICA_NETWORK, HYPERV_SIZE_OF_REPLICA, HYPERV_AMOUNT_OF_REPLICA_RAM,
        HYPERV_NUMBER_OF_REPLICA_CPU,

        AWS_EC2INSTANCE_NAME, AWS_EC2INSTANCE_TAG, AWS_EC2INSTANCE_LOCATION, AWS_EC2INSTANCE_NAME_OF_NETWORK,
        AWS_SIZE_OF_EC2INSTANCE, AWS_EC2INSTANCE_AMOUNT_OF_RAM, AWS_EC2INSTANCE_NUMBER_OF_CPU,
        AWS_EC2INSTANCE_POWER_STATE, AWS_EC2INSTANCE_IP_ADDRESS, AWS_REPLICA_NAME, AWS_REPLICA_LOCATION,
        AWS_SIZE_OF_REPLICA,

        PHYSICAL_SERVER_NAME, PHYSICAL_IP_ADDRESS, PHYSICAL_AMOUNT_OF_RAM, PHYSICAL_NUMBER_OF_CPU,
        PHYSICAL_SIZE,

        VMWARE_VM_TEMPLATE_NAME, VMWARE_VM_TEMPLATE_LOCATION, VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE,
        VMWARE_NAME_OF_VM_TEMPLATE_NETWORK, VMWARE_SIZE_OF_VM_TEMPLATE,

        PROXMOX_VM_NAME, PROXMOX_VM_TEMPLATE_NAME, PROXMOX_VM_LOCATION, PROXMOX_VM_TEMPLATE_LOCATION, PROXMOX_NAME_OF_VM_STORAGE,
        PROXMOX_NAME_OF_VM_TEMPLATE_STORAGE, PROXMOX_NAME_OF_VM_NETWORK, PROXMOX_NAME_OF_VM_TEMPLATE_NETWORK,
        PROXMOX_SIZE_OF_VM, PROXMOX_SIZE_OF_VM_TEMPLATE, PROXMOX_AMOUNT_OF_VM_RAM, PROXMOX_NUMBER_OF_CPU,
        PROXMOX_VM_POWER_STATE, PROXMOX_IP_ADDRESS,

        PROXMOX_REPLICA_NAME, PROXMOX_REPLICA_LOCATION, PROXMOX_NAME_OF_REPLICA_STORAGE,
        PROXMOX_NAME_OF_REPLICA_NETWORK, PROXMOX_SIZE_OF_REPLICA, PROXMOX_AMOUNT_OF_REPLICA_RAM,
        PROXMOX_NUMBER_OF_REPLICA_CPU,
        ;

    }

    /**
     * DOES_NOT_CONTAIN, DOES_NOT_EQUAL and IS_NOT are the negative conditions recognised by
     * isNegativeSearchCondition; every other constant counts as positive.
     */
    public enum SEARCH_CONDITION {
        CONTAIN, DOES_NOT_CONTAIN, EQUAL, DOES_NOT_EQUAL, START_WITH, END_WITH, IS_MORE_THAN, IS_LESS_THAN, IS,
        IS_NOT
    }

    /**
     * Unit for size; getSizeUnitInMb treats GB and GIB alike as 1024 MB, so both act as binary
     * units here.
     */
    public enum SEARCH_SIZE_TYPE {
        MB, GB, GIB, TB
    }

    public enum LOCATION_TYPE {
        VMWARE_HOST_AND_CLUSTER,
        VMWARE_VM_AND_TEMPLATES,
        HYPERV_HOSTS_AND_CLUSTERS,
        AWS_ACCOUNT,
        JOB_AND_GROUP,
        BACKUP_REPOSITORY,
        PROXMOX_HOSTS_AND_CLUSTERS,
    }

    public enum POWER_STATE {
        ON, OFF, SUSPENDED, UNKNOWN
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", insertable = false, updatable = false)
    private PolicyRuleGroup policyRuleGroup;

    @Basic
    @Column(name = "Type", nullable = false)
    private SEARCH_TYPE type;

    @Basic
    @Column(name = "Condition", nullable = false)
    private SEARCH_CONDITION condition;

    @Basic
    @Column(name = "SizeType")
    private SEARCH_SIZE_TYPE sizeType;

    /**
     * Numeric operand in sizeType units; a non-null value marks the rule as a numeric search, and
     * the size conversions require it.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "PowerState")
    private POWER_STATE powerState;

    @Basic
    @Column(name = "LocationType")
    private LOCATION_TYPE locationType;

    @Basic
    @Column(name = "LocationTargetVid")
    private String locationTargetVid;

    @Basic
    @Column(name = "Criteria")
    private String criteria;

    /**
     * Order of the rule within its group, and it is required; the group's list is still loaded
     * sorted by id, not by this column.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Second condition and criteria take part in isNegativeSearchConditions only when
     * secondCriteria is non-empty.
     */
    @Basic
    @Column(name = "SecondCondition")
    private SEARCH_CONDITION secondCondition;

    @Basic
    @Column(name = "SecondCriteria")
    private String secondCriteria;

    public SEARCH_TYPE getType() {
        return type;
    }

    public PolicyRule setType(SEARCH_TYPE type) {
        this.type = type;
        return this;
    }

    public SEARCH_CONDITION getCondition() {
        return condition;
    }

    /**
     * Returns the same field as getCondition.
     */
    public SEARCH_CONDITION getCondition_2() {
        return condition;
    }

    public PolicyRule setCondition(SEARCH_CONDITION condition) {
        this.condition = condition;
        return this;
    }

    public SEARCH_SIZE_TYPE getSizeType() {
        return sizeType;
    }

    public PolicyRule setSizeType(SEARCH_SIZE_TYPE sizeType) {
        this.sizeType = sizeType;
        return this;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Multiplies size by the MB factor of sizeType, e.g. size 2 with TB gives 2 × 1048576 =
     * 2097152 MB. Both size and sizeType must be non-null: unboxing a null size, or switching on a
     * null sizeType, throws NullPointerException.
     */
    public Long getSizeInMb() {
        return size * getSizeUnitInMb();
    }

    /**
     * Scales the MB value by 1024 × 1024 in long arithmetic, so 2 TB becomes 2199023255552 bytes.
     */
    public Long getSizeInByte() {
        return getSizeInMb() * 1024 * 1024;
    }

    /**
     * Bytes in one unit, e.g. GB gives 1024 × 1048576 = 1073741824.
     */
    public Long getSizeUnitInByte() {
        return getSizeUnitInMb() * 1024 * 1024;
    }

    /**
     * Binary factors: TB is 1048576 MB, GB and GIB are 1024 MB each, and MB falls through to the
     * default factor of 1.
     */
    private long getSizeUnitInMb() {
        return switch (getSizeType()) {
            case TB -> 1024 * 1024; //TB
            case GIB, GB -> 1024; //GB
            default -> 1; //MB
        };
    }

    public PolicyRule setSize(Long size) {
        this.size = size;
        return this;
    }

    public POWER_STATE getPowerState() {
        return powerState;
    }

    public PolicyRule setPowerState(POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    public LOCATION_TYPE getLocationType() {
        return locationType;
    }

    public PolicyRule setLocationType(LOCATION_TYPE locationType) {
        this.locationType = locationType;
        return this;
    }

    public String getLocationTargetVid() {
        return locationTargetVid;
    }

    public PolicyRule setLocationTargetVid(String locationTargetVid) {
        this.locationTargetVid = locationTargetVid;
        return this;
    }

    public String getCriteria() {
        return criteria;
    }

    public PolicyRule setCriteria(String criteria) {
        this.criteria = criteria;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public PolicyRule setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public PolicyRule setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Rules carry no name, so this always returns null.
     */
    @Override
    public String getName() {
        return null;
    }

    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public PolicyRule setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public SEARCH_CONDITION getSecondCondition() {
        return secondCondition;
    }

    public PolicyRule setSecondCondition(SEARCH_CONDITION secondCondition) {
        this.secondCondition = secondCondition;
        return this;
    }

    public String getSecondCriteria() {
        return secondCriteria;
    }

    public PolicyRule setSecondCriteria(String secondCriteria) {
        this.secondCriteria = secondCriteria;
        return this;
    }

    /**
     * Tests the type's name against the string form of VMWARE, HYPERV, AWS, PHYSICAL and PROXMOX
     * in that order. It returns the first prefix match, or NONE if none matches; e.g.
     * VMWARE_VM_TAG gives VMWARE. A null type throws NullPointerException.
     */
    public CommonConstants.HvType getHvType() {
        String searchType = getType().toString();

        if (searchType.startsWith(CommonConstants.HvType.VMWARE.toString())) {
            return CommonConstants.HvType.VMWARE;
        }
        if (searchType.startsWith(CommonConstants.HvType.HYPERV.toString())) {
            return CommonConstants.HvType.HYPERV;
        }
        if (searchType.startsWith(CommonConstants.HvType.AWS.toString())) {
            return CommonConstants.HvType.AWS;
        }
        if (searchType.startsWith(CommonConstants.HvType.PHYSICAL.toString())) {
            return CommonConstants.HvType.PHYSICAL;
        }
        if (searchType.startsWith(CommonConstants.HvType.PROXMOX.toString())) {
            return CommonConstants.HvType.PROXMOX;
        }
        return CommonConstants.HvType.NONE;
    }

    /**
     * True when the rule negates a match. With a non-empty secondCriteria both conditions must be
     * negative, so DOES_NOT_CONTAIN with a second EQUAL gives false, and a null secondCondition
     * there throws NullPointerException. Without a second criteria only the first condition
     * counts.
     */
    public boolean isNegativeSearchConditions() {
        if (StringUtils.isNotEmpty(getSecondCriteria())) {
            //for two conditions by AND
            return isNegativeSearchCondition(getCondition()) && isNegativeSearchCondition(getSecondCondition());
        }
        return isNegativeSearchCondition(getCondition());
    }

    private static boolean isNegativeSearchCondition(SEARCH_CONDITION searchCondition) {
        return switch (searchCondition) {
            case DOES_NOT_CONTAIN, DOES_NOT_EQUAL, IS_NOT -> true;
            default -> false;
        };
    }

    /**
     * Whether the rule is numeric depends on size alone, regardless of type or sizeType.
     */
    public boolean isSearchByNumberValue(){
        return getSize() != null;
    }

    /**
     * Prints every column but leaves out policyRuleGroup, so printing never touches the lazy
     * association.
     */
    @Override
    public String toString() {
        return "PolicyRule{" + "\n" + "id=" + id + ",\n position=" + position + ",\n type=" + type + ",\n condition=" + condition + ",\n sizeType=" + sizeType + ",\n size=" + size + ",\n powerState=" + powerState + ",\n locationType=" + locationType + ",\n locationTargetVid='" + locationTargetVid + '\'' + ",\n criteria='" + criteria + '\'' + ",\n secondCondition='" + secondCondition + '\'' + ",\n secondCriteria='" + secondCriteria + "'" + '}';
    }
}
