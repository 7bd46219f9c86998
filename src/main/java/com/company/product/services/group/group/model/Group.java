package com.company.product.services.group.group.model;

import com.company.product.services.core.model.Hierarchical;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A folder of jobs in the job tree. A group with no parent group sits at the root.
 */
@Entity
@Table(name = "Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Group implements Hierarchical, Comparable<Group>
{
    public static final String FIELD_GROUP = "group";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The parent group, null at the root.
     */
    @ManyToOne
    @JoinColumn(name = "GroupId")
    private Group group;

    /**
     * Groups are not discovered, so they stay in the normal condition unless told otherwise.
     */
    @Transient
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Override
    public Hierarchical getParent() {
        return group;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition == null || condition.isNormal();
    }

    /**
     * By name, ignoring case.
     */
    @Override
    public int compareTo(Group other) {
        return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name, other.name == null ? "" : other.name);
    }
}
