package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.core.model.Hierarchical;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A group that Oracle databases are listed under in the inventory, one per platform. It is always
 * accessible.
 */
@Entity(name = "OracleRmanDatabaseGroup")
@Table(name = OracleRmanConstants.TABLE_DATABASE_GROUP)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseGroup implements Hierarchical {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // A group has no condition of its own.
    }

    @Override
    public boolean isAccessible() {
        return true;
    }
}
