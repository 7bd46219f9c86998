/*
 * JPA entity recording, per repository UUID, when an infection was found and whether that record
 * is still active, cached in Hibernate's second-level cache with read-write concurrency. Lombok
 * generates getters, chained setters that return this, toString and equals/hashCode over every
 * field. For the boolean isActive field, Lombok names the accessors isActive() and setActive().
 */
package com.company.product.services.savepoint.core.model;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "SavepointRansomwareScanInfectedHistory")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class SavepointRansomwareScanInfectedHistory implements Identifiable {

    /**
     * These hold Java property names, not column names, so they match "repositoryUuid" rather than
     * "RepositoryUuid" in criteria or JPQL lookups.
     */
    public static final String FIELD_REPOSITORY_UUID = "repositoryUuid";
    public static final String FIELD_IS_ACTIVE = "isActive";

    /**
     * The database identity column assigns the value, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Setter
    private Long id;

    @Basic
    @Setter
    @Column(name = "RepositoryUuid", nullable = false)
    private String repositoryUuid;

    @Basic
    @Setter
    @Column(name = "IsActive", nullable = false)
    private boolean isActive;

    /**
     * Required, and converted by the custom Hibernate type named in the annotation.
     */
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "InfectedDate", nullable = false)
    @Setter
    private DateTime infectedDate;

    /**
     * Both audit timestamps are nullable and the entity has no lifecycle callbacks, so callers
     * must set them.
     */
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Added")
    @Setter
    private DateTime added;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Updated")
    @Setter
    private DateTime updated;

    /**
     * Satisfies Identifiable with a constant result, since these rows carry no name of their own.
     */
    @Override
    public String getName() {
        return "";
    }
}
