/*
 * Persists one excluded source object in table RansomwareExclusionObjects, with JPA reading and
 * writing the fields directly rather than through accessors. Lombok generates the remaining
 * getters, setters, equals and hashCode, and its setters return this so calls can be chained. Each
 * row records the source's identifiers, type and name, a required position, and an optional link
 * to a parent container. The explicit getters supply the Identifiable and HasSourceVid contracts,
 * with the source name serving as the identity name.
 */
package com.company.product.services.ransomware.exclusionitems.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.HasSourceVid;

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

import lombok.Data;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "RansomwareExclusionObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Data
@Accessors(chain = true)
public class RansomwareExclusionObject implements Identifiable, HasSourceVid {
    /**
     * These strings equal the Java field names, not the column names, so renaming a field means
     * updating the matching constant.
     */
    public static final String FIELD_SOURCE_PARENT = "sourceParent";
    public static final String FIELD_DISCOVERY_ITEM_VID = "discoveryItemVid";
    public static final String FIELD_SOURCE_VID = "sourceVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Eager fetch loads the parent container together with every object. The join column is
     * nullable, so an object can exist without a parent.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceParentId")
    private RansomwareExclusionContainer sourceParent;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Unlike sourceVid, sourceId may be null, so code that looks up a source must not rely on it
     * being present.
     */
    @Basic
    @Column(name = "SourceId")
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private String sourceType;

    @Basic
    @Column(name = "SourceName", nullable = false)
    private String sourceName;

    @Basic
    @Column(name = "DiscoveryItemVid")
    private String discoveryItemVid;

    /**
     * The Boolean wrapper can hold null in memory, but the column rejects null on insert. Lombok
     * names its accessors getIsTemplate and setIsTemplate for this field.
     */
    @Basic
    @Column(name = "isTemplate", nullable = false)
    private Boolean isTemplate;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return sourceName;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    /**
     * Replaces Lombok's toString and leaves out sourceParent, position, sourceType and isTemplate,
     * so printing an object never walks into its container.
     */
    @Override
    public String toString() {
        return "RansomwareExclusionObject{"
                + "id='" + id
                + "'sourceVid='" + sourceVid
                + "'sourceName='" + sourceName
                + "'discoveryItemVid='" + discoveryItemVid
                + "'}";
    }
}
