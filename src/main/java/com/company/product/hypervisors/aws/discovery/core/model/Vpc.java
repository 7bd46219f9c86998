/*
 * JPA entity for a VPC found during AWS discovery, stored in the aws_Vpcs table with persistence
 * reading its fields directly. It sits under a Region in the Hierarchical tree: getParent,
 * getDiscoveryItem and isAccessible all go through the lazily loaded region. Setters other than
 * setCondition return this, so a Vpc can be built in one chained expression; setCondition returns
 * void because it implements the interface method.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import software.amazon.awssdk.services.ec2.model.Tenancy;

@Entity
@Table(name = "aws_Vpcs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Vpc implements
        Identifiable,
        IdentifiableUuid,
        Hierarchical,
        DiscoveryItemAware<AwsDiscoveryItem> {

    //****************************************************************************//
    //                           Static
    //****************************************************************************//
    public static final String CREATED_BY_PRODUCT_FIELD = "createdByProduct";
    /**
     * These constants hold the Java field names for use as attribute names in queries; renaming a
     * field means changing its constant too.
     */
    public static final String REGION_FIELD = "region";
    public static final String CONDITION_FIELD = "condition";

    //****************************************************************************//
    //                            Fields
    //****************************************************************************//
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required column, returned by the overriding getName.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * The VPC's identifier, kept in its own required column separate from uuid.
     */
    @Basic
    @Column(name = "VpcId", nullable = false)
    private String vpcId;

    @Basic
    @Column(name = "CidrBlock", nullable = true)
    private String cidrBlock;

    /**
     * Stored as plain text rather than as the SDK's Tenancy enum; isDedicatedTenancy compares it
     * against the enum's string form.
     */
    @Basic
    @Column(name = "InstanceTenancy", nullable = true)
    private String instanceTenancy;

    @Basic
    @Column(name = "CreatedByProduct", nullable = false)
    private Boolean createdByProduct;

    /**
     * With lazy fetching the region is loaded on first access, so getParent, isAccessible and
     * getDiscoveryItem may need an open session when the Vpc is detached.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    /**
     * Enum in a required column with no default, so a Vpc must be given a condition before it is
     * saved and before isAccessible is called.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Both timestamps are Joda DateTime values mapped through the custom Hibernate type named in
     * the annotation; neither column is marked non-null.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    //****************************************************************************//
    //                         Setters, Getters
    //****************************************************************************//

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The database generates the id on insert (IDENTITY), so the id is null for a Vpc that has not
     * been saved yet.
     */
    public Vpc setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public Vpc setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getVpcId() {
        return vpcId;
    }

    public Vpc setVpcId(String vpcId) {
        this.vpcId = vpcId;
        return this;
    }

    public String getCidrBlock() {
        return this.cidrBlock;
    }

    public Vpc setCidrBlock(String cidrBlock) {
        this.cidrBlock = cidrBlock;
        return this;
    }

    public String getInstanceTenancy() {
        return this.instanceTenancy;
    }

    public Vpc setInstanceTenancy(String instanceTenancy) {
        this.instanceTenancy = instanceTenancy;
        return this;
    }

    /**
     * Returns false when instanceTenancy is null or holds any value other than the dedicated
     * tenancy string.
     */
    public boolean isDedicatedTenancy() {
        return Tenancy.DEDICATED.toString().equals(instanceTenancy);
    }

    public Boolean getCreatedByProduct() {
        return createdByProduct;
    }

    public Vpc setCreatedByProduct(Boolean createdByProduct) {
        this.createdByProduct = createdByProduct;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Vpc setName(String name) {
        this.name = name;
        return this;
    }

    public Region getRegion() {
        return region;
    }

    public Vpc setRegion(Region region) {
        this.region = region;
        return this;
    }

    public DateTime getAdded() {
        return this.added;
    }

    public Vpc setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Vpc setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    //****************************************************************************//
    //                       Abstract Impl
    //****************************************************************************//
    @Override
    public Hierarchical getParent() {
        return region;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only if this VPC's condition is normal and its region also reports itself
        // accessible, which carries the check up the hierarchy; a null condition or a null region
        // throws NullPointerException.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    //****************************************************************************//
    //                      DiscoveryItemAware Impl
    //****************************************************************************//
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        // The discovery item is not stored on the VPC; it is read from the region, so a Vpc
        // without a region throws NullPointerException here.
        return getRegion().getDiscoveryItem();
    }

    //****************************************************************************//
    //                        Overridden Methods
    //****************************************************************************//
    @Override
    public String toString() {
        // Prints only name and uuid, so calling it never touches the lazy region.
        return "Vpc{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
