/*
 * JPA entity for RansomwareExclusionExcludedVids, where each row stores one excluded VID with a
 * database-generated id. Unlike the container entity it is marked with cache strategy NONE, so it
 * does not use the read-write second-level cache. Its Identifiable name is the VID itself.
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
@Table(name = "RansomwareExclusionExcludedVids")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Accessors(chain = true)
public class RansomwareExclusionExcludedVid implements Identifiable {


    /**
     * Equals the Java field name excludedVid, not the ExcludedVid column name.
     */
    public static final String EXCLUDED_VID_FIELD = "excludedVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Must not be null; no unique constraint is declared here, so the mapping alone does not stop
     * the same VID being stored twice.
     */
    @Basic
    @Column(name = "ExcludedVid", nullable = false)
    private String excludedVid;

    @Override
    public String getName() {
        return excludedVid;
    }
}
