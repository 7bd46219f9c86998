package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.SourceItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The Oracle database of a discovery item, the source that Oracle RMAN backup jobs take. Its
 * savepoints are the RMAN backups it can be recovered from.
 */
@Entity(name = "OracleRmanDatabase")
@Table(name = OracleRmanConstants.TABLE_DATABASE)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabase implements SourceItem {

    /**
     * The open mode of the database, as V$DATABASE / V$INSTANCE report it.
     */
    public enum STATE {
        OPENED,
        MOUNTED,
        STARTED,
        SHUTDOWN,
        UNKNOWN
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private OracleRmanDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatabaseGroupId")
    private OracleRmanDatabaseGroup oracleRmanDatabaseGroup;

    @OneToMany(mappedBy = "database", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<OracleRmanDatabaseSavepoint> savepoints = new ArrayList<>();

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "DatabaseName")
    private String databaseName;

    @Basic
    @Column(name = "State")
    private STATE state;

    /**
     * Size of the data files in bytes.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "Timezone")
    private String timezone;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Whether the database is open for use.
     */
    public boolean isDatabaseOpen() {
        return STATE.OPENED == state;
    }

    /**
     * The savepoint covering the highest SCN, null when there is none.
     */
    public OracleRmanDatabaseSavepoint getLastSavepoint() {
        OracleRmanDatabaseSavepoint last = null;
        for (OracleRmanDatabaseSavepoint savepoint : savepoints) {
            if (last == null || (savepoint.getScn() != null && (last.getScn() == null || savepoint.getScn() > last.getScn()))) {
                last = savepoint;
            }
        }
        return last;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return OracleRmanConstants.HV_TYPE;
    }

    @Override
    public Hierarchical getParent() {
        return oracleRmanDatabaseGroup != null ? oracleRmanDatabaseGroup : discoveryItem;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * A database is accessible when its own condition is normal and its discovery item is
     * accessible.
     */
    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && (discoveryItem == null || discoveryItem.isAccessible());
    }
}
