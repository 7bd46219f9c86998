/*
 * A JPA entity, stored in the NetworkMappings table with field access and a read-write
 * second-level cache, that maps a source network VID to a target network and a test network for
 * one hypervisor type. Each side has its own network type and an optional VLAN mode and id. The
 * static assertValidVlan checks a mode/id pair against the inclusive range 1 to 4094. The instance
 * methods resolveVlanMode and resolveVlanId choose the test or target side from one boolean.
 * Setters return this so that calls can be chained.
 */
package com.company.product.services.job.networkmapping.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "NetworkMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NetworkMapping implements Identifiable {

    /**
     * These bounds are inclusive and feed both the range test and the error message arguments in
     * assertValidVlan.
     */
    public static final int MIN_VLAN_ID = 1;
    public static final int MAX_VLAN_ID = 4094;

    /**
     * These strings equal the Java field names below, not the capitalized column names, so
     * renaming one of those fields means changing its constant too.
     */
    public static final String FIELD_SOURCE_NETWORK_VID = "sourceNetworkVid";
    public static final String FIELD_TARGET_NETWORK_VID = "targetNetworkVid";
    public static final String FIELD_TEST_NETWORK_VID = "testNetworkVid";

    public enum NETWORK_TYPE {
        NETWORK,
        ISOLATED_NETWORK,
        NOT_CONNECT
    }

    /**
     * The columns of this type are mapped with EnumType.STRING, so the constant names are stored;
     * reordering the constants is harmless, but renaming one breaks existing rows.
     */
    public enum VLAN_MODE {
        INHERIT,
        SET,
        CLEAR
    }

    /**
     * Only SET needs an id; a null mode, INHERIT or CLEAR returns at once whatever the id. For
     * example, (SET, 4095) throws with the arguments "4095", "1", "4094", and (SET, null) throws
     * with "null", "1", "4094".
     */
    public static void assertValidVlan(VLAN_MODE mode, Integer vlanId) {
        if (mode != VLAN_MODE.SET) {
            return;
        }
        // The null test comes first so that the comparisons never unbox a null Integer.
        if (vlanId == null || vlanId < MIN_VLAN_ID || vlanId > MAX_VLAN_ID) {
            throw new IllegalArgumentException(Lang.get("services.job.networkmapping.vlan.out.of.range",
                    new Object[]{String.valueOf(vlanId), String.valueOf(MIN_VLAN_ID), String.valueOf(MAX_VLAN_ID)}));
        }
    }

    /**
     * A null stored mode is read as INHERIT; for example, testing=true with testVlanMode null
     * yields INHERIT.
     */
    public VLAN_MODE resolveVlanMode(boolean testing) {
        VLAN_MODE mode = testing ? testVlanMode : targetVlanMode;
        return mode == null ? VLAN_MODE.INHERIT : mode;
    }

    /**
     * This returns the raw stored id with no default and no check against the mode, so callers get
     * null or a leftover value unless the mode is SET.
     */
    public Integer resolveVlanId(boolean testing) {
        return testing ? testVlanId : targetVlanId;
    }

    /**
     * The database identity column assigns the id on insert, so it is null before the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "TargetNetworkType", nullable = false)
    private NETWORK_TYPE targetNetworkType;

    @Basic
    @Column(name = "SourceNetworkVid", nullable = false)
    private String sourceNetworkVid;

    @Basic
    @Column(name = "TargetNetworkVid")
    private String targetNetworkVid;

    /**
     * Both timestamps are persisted as epoch milliseconds through the named custom type; nothing
     * in this class sets them.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "TestNetworkType", nullable = false)
    private NETWORK_TYPE testNetworkType;

    @Basic
    @Column(name = "TestNetworkVid")
    private String testNetworkVid;

    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "TargetVlanMode")
    private VLAN_MODE targetVlanMode;

    @Basic
    @Column(name = "TargetVlanId")
    private Integer targetVlanId;

    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "TestVlanMode")
    private VLAN_MODE testVlanMode;

    @Basic
    @Column(name = "TestVlanId")
    private Integer testVlanId;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The name is just the id as text, which is "null" before the entity is persisted.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    public NetworkMapping setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceNetworkVid() {
        return sourceNetworkVid;
    }

    public NetworkMapping setSourceNetworkVid(String sourceNetworkVid) {
        this.sourceNetworkVid = sourceNetworkVid;
        return this;
    }

    public String getTargetNetworkVid() {
        return targetNetworkVid;
    }

    public NetworkMapping setTargetNetworkVid(String targetNetworkVid) {
        this.targetNetworkVid = targetNetworkVid;
        return this;
    }

    public NETWORK_TYPE getTargetNetworkType() {
        return targetNetworkType;
    }

    public NetworkMapping setTargetNetworkType(NETWORK_TYPE targetNetworkType) {
        this.targetNetworkType = targetNetworkType;
        return this;
    }

    public NETWORK_TYPE getTestNetworkType() {
        return testNetworkType;
    }

    public NetworkMapping setTestNetworkType(NETWORK_TYPE testNetworkType) {
        this.testNetworkType = testNetworkType;
        return this;
    }

    public String getTestNetworkVid() {
        return testNetworkVid;
    }

    public NetworkMapping setTestNetworkVid(String testNetworkVid) {
        this.testNetworkVid = testNetworkVid;
        return this;
    }

    public VLAN_MODE getTargetVlanMode() {
        return targetVlanMode;
    }

    public NetworkMapping setTargetVlanMode(VLAN_MODE targetVlanMode) {
        this.targetVlanMode = targetVlanMode;
        return this;
    }

    public Integer getTargetVlanId() {
        return targetVlanId;
    }

    public NetworkMapping setTargetVlanId(Integer targetVlanId) {
        this.targetVlanId = targetVlanId;
        return this;
    }

    public VLAN_MODE getTestVlanMode() {
        return testVlanMode;
    }

    public NetworkMapping setTestVlanMode(VLAN_MODE testVlanMode) {
        this.testVlanMode = testVlanMode;
        return this;
    }

    public Integer getTestVlanId() {
        return testVlanId;
    }

    public NetworkMapping setTestVlanId(Integer testVlanId) {
        this.testVlanId = testVlanId;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NetworkMapping setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public NetworkMapping setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public NetworkMapping setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    /**
     * One field is printed per line; the output covers the identity, types, VIDs and timestamps
     * but not the four VLAN fields.
     */
    @Override
    public String toString() {
        return "NetworkMapping{" +
                "\nid=" + id +
                ",\n hvType=" + hvType +
                ",\n targetNetworkType=" + targetNetworkType +
                ",\n sourceNetworkVid='" + sourceNetworkVid + '\'' +
                ",\n targetNetworkVid='" + targetNetworkVid + '\'' +
                ",\n testNetworkType='" + testNetworkType + '\'' +
                ",\n testNetworkVid='" + testNetworkVid + '\'' +
                ",\n added=" + added +
                ",\n updated=" + updated +
                "\n}";
    }
}
