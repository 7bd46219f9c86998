/*
 * Persistent JPA entity for one volatile object, stored one row per instance in the
 * VolatileObjects table, with field access and a read-write second-level cache. It records what
 * the object is (name, type ids, object id), where it hangs (job, parent ids, parent volatile
 * object), its payload and lifecycle state, and a failure record made of a count and a
 * first-failure time. Setters return this, so a new instance can be built in one chained
 * expression before it is persisted.
 */
package com.company.product.services.util.volatiles.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * READ_WRITE caching keeps cached copies consistent when rows are updated, and applies to every
 * load of this entity by id.
 */
@Entity
@Table(name = "VolatileObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VolatileObject implements Identifiable
{
    /**
     * Max allowed characters for data field.
     */
    public static final int MAX_DATA_CHARS = 524288;
    public static final int MAX_NAME_LEN = 255;

    /**
     * Each value equals the Java field name, which is the JPA attribute name under field access,
     * so renaming a field means updating its constant too.
     */
    public static final String FIELD_JOB_ID = "jobId";
    public static final String FIELD_PARENT_VOLATILE_OBJECT_ID = "parentVolatileObjectId";
    public static final String FIELD_OBJECT_ID = "objectId";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_HV_TYPE = "hvType";

    /**
     * IDENTITY generation leaves id null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;
    @Basic
    @Column(name = "JobId", nullable = true)
    private Long jobId;
    @Basic
    @Column(name = "ObjectType", nullable = false)
    private String objectType;
    @Basic
    @Column(name = "ParentId", nullable = true)
    private String parentId;
    @Basic
    @Column(name = "ParentTypeId", nullable = true)
    private String parentTypeId;
    @Basic
    @Column(name = "ObjectId", nullable = false)
    private String objectId;
    @Basic
    @Column(name = "ObjectTypeId", nullable = false)
    private String objectTypeId;
    /**
     * A plain Long holding another row's id rather than a mapped association, so loading this
     * entity does not fetch the parent.
     */
    @Basic
    @Column(name = "ParentVolatileObjectId", nullable = true)
    private Long parentVolatileObjectId;
    /**
     * The column definition is built from MAX_DATA_CHARS, giving VARCHAR(524288) NOT NULL DEFAULT
     * '' in generated DDL, so changing the constant changes the schema.
     */
    @Basic
    @Column(name = "Data", nullable = false, columnDefinition="VARCHAR(" + MAX_DATA_CHARS + ") NOT NULL DEFAULT ''")
    private String data;
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    public enum STATE
    {
        CREATED,
        OBSOLETE,
        UNKNOWN
    }

    /**
     * Starts at 0 so that a fresh instance already meets the NOT NULL column.
     */
    @Basic
    @Column(name = "Flags", nullable = false)
    private Integer flags = 0;
    /**
     * Has no default, so it must be set before persisting or the NOT NULL column rejects the
     * insert.
     */
    @Basic
    @Column(name = "FailureCount", nullable = false)
    private Integer failureCount;
    /**
     * Mapped through a custom Hibernate type named by class; the column has no nullable flag, so
     * it defaults to nullable.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
    @Column(name = "FirstFailure")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime firstFailure;
    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }


    /**
     * Like every setter here, it returns this for chaining. Setting id by hand on a new object
     * conflicts with IDENTITY generation.
     */
    public VolatileObject setId(Long id)
    {
        this.id = id;
        return this;
    }

    public VolatileObject setName(String name)
    {
        this.name = name;
        return this;
    }


    public DateTime getFirstFailure()
    {
        return firstFailure;
    }


    public VolatileObject setFirstFailure(DateTime firstFailure)
    {
        this.firstFailure = firstFailure;
        return this;
    }


    public String getData()
    {
        return data;
    }


    public VolatileObject setData(String data)
    {
        this.data = data;
        return this;
    }


    public String getObjectType()
    {
        return objectType;
    }


    public VolatileObject setObjectType(String objectType)
    {
        this.objectType = objectType;
        return this;
    }


    public STATE getState()
    {
        return state;
    }


    public VolatileObject setState(STATE state)
    {
        this.state = state;
        return this;
    }


    public Integer getFlags()
    {
        return flags;
    }


    public VolatileObject setFlags(Integer flags)
    {
        this.flags = flags;
        return this;
    }


    public DateTime getAdded()
    {
        return added;
    }


    public VolatileObject setAdded(DateTime added)
    {
        this.added = added;
        return this;
    }


    public CommonConstants.HvType getHvType()
    {
        return hvType;
    }


    public VolatileObject setHvType(CommonConstants.HvType hvType)
    {
        this.hvType = hvType;
        return this;
    }


    public Long getJobId()
    {
        return jobId;
    }


    public VolatileObject setJobId(Long jobId)
    {
        this.jobId = jobId;
        return this;
    }


    public String getParentId()
    {
        return parentId;
    }


    public VolatileObject setParentId(String parentId)
    {
        this.parentId = parentId;
        return this;
    }


    public String getParentTypeId()
    {
        return parentTypeId;
    }


    public VolatileObject setParentTypeId(String parentTypeId)
    {
        this.parentTypeId = parentTypeId;
        return this;
    }


    public String getObjectTypeId()
    {
        return objectTypeId;
    }


    public VolatileObject setObjectTypeId(String objectTypeId)
    {
        this.objectTypeId = objectTypeId;
        return this;
    }


    public String getObjectId()
    {
        return objectId;
    }


    public VolatileObject setObjectId(String objectId)
    {
        this.objectId = objectId;
        return this;
    }


    public Long getParentVolatileObjectId()
    {
        return parentVolatileObjectId;
    }


    public VolatileObject setParentVolatileObjectId(Long parentVolatileObjectId)
    {
        this.parentVolatileObjectId = parentVolatileObjectId;
        return this;
    }


    public Integer getFailureCount()
    {
        return failureCount;
    }


    public VolatileObject setFailureCount(Integer failureCount)
    {
        this.failureCount = failureCount;
        return this;
    }


    /**
     * Calling equals on the constant makes a null state return false instead of throwing.
     */
    public boolean isObsolete()
    {
        return STATE.OBSOLETE.equals(getState());
    }

    public String getProxyTransporterVid()
    {
        return proxyTransporterVid;
    }

    public VolatileObject setProxyTransporterVid(String proxyTransporterVid)
    {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    @Override
    public String toString()
    {
        // Fields that are null print as null. data, which can hold up to 524288 characters, is not
        // part of the output.
        return "VolatileObject{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", hvType=" + hvType +
                ", jobId=" + jobId +
                ", objectType='" + objectType + '\'' +
                ", parentId='" + parentId + '\'' +
                ", parentTypeId='" + parentTypeId + '\'' +
                ", objectId='" + objectId + '\'' +
                ", objectTypeId='" + objectTypeId + '\'' +
                ", parentVolatileObjectId=" + parentVolatileObjectId +
                ", state=" + state +
                ", flags=" + flags +
                ", failureCount=" + failureCount +
                ", added=" + added +
                ", firstFailure=" + firstFailure +
                '}';
    }
}
