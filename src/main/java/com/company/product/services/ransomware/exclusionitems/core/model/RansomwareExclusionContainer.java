/*
 * JPA entity for one row of RansomwareExclusionContainers, mapped by field access and cached in
 * Hibernate's second-level cache with read-write concurrency. Each row records a source by VID and
 * type, an optional source id, a required position, whether children are excluded as well, and an
 * optional discovery item VID. Lombok supplies chained setters, and getName and toString are
 * written by hand around the VIDs.
 */
package com.company.product.services.ransomware.exclusionitems.core.model;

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

import lombok.Data;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Data
@Entity
@Table(name = "RansomwareExclusionContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class RansomwareExclusionContainer implements Identifiable {

    /**
     * These constants hold Java field names, not database column names; "id" and "sourceType"
     * differ in case from the Id and SourceType columns.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SOURCE_TYPE = "sourceType";
    public static final String FIELD_SOURCE_VID = "sourceVid";
    public static final String FIELD_DISCOVERY_ITEM_VID = "discoveryItemVid";

    /**
     * Stays null until the database assigns it on insert, because the generation strategy is
     * IDENTITY.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required at insert time; the mapping does not enforce uniqueness or a value range.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceId")
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private String sourceType;

    /**
     * A nullable Boolean, so true, false and unset are three separate states.
     */
    @Basic
    @Column(name = "IsExcludeChildren")
    private Boolean isExcludeChildren;

    @Basic
    @Column(name = "DiscoveryItemVid")
    private String discoveryItemVid;

    @Override
    public String getName() {
        // The source VID serves as the Identifiable name.
        return sourceVid;
    }

    @Override
    public String toString() {
        // Prints only id, sourceVid and discoveryItemVid, replacing the Lombok toString that would
        // list every field.
        return "RansomwareExclusionContainer{" +
                "id='" + id + '\'' +
                "sourceVid='" + sourceVid + '\'' +
                "discoveryItemVid='" + discoveryItemVid + '\'' +
                '}';
    }
}
