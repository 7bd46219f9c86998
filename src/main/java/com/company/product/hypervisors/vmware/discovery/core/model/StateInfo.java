package com.company.product.hypervisors.vmware.discovery.core.model;

import static com.company.product.utils.CollectionUtils.arl;
import static lombok.AccessLevel.PRIVATE;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The explicit entity name means queries must use "vmwareDiStateInfo", not the class name.
 */
@Entity(name = "vmwareDiStateInfo")
@Table(name = "vmware_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class StateInfo implements DiscoveryItemStateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    Integer progress;

    /**
     * The alert is owned by this row. Replacing it or setting it to null deletes the old Alert row
     * through orphan removal. It is always loaded together with this row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    Alert alert;

    /**
     * State given to a freshly created item: creation pending, no status, state OK, progress 0.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    /**
     * Written out so the inherited setter returns StateInfo and chaining stays on this type.
     */
    @Override
    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    /**
     * The copy has no id and points to the same Alert instance as the source.
     */
    public StateInfo cloneInstance() {
        return new StateInfo()
                .setAlert(alert)
                .setChangeStatus(changeStatus)
                .setProgress(progress)
                .setState(state)
                .setStatus(status);
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * Both pending kinds count as changes; only NONE means nothing is pending.
         */
        public boolean hasChanges() {
            return NONE != this;
        }

        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }

    public enum STATUS {
        NONE,
        UPDATING;

        /**
         * UPDATING is the only status treated as in progress.
         */
        public static List<STATUS> getIntermediateStates() {
            return arl(UPDATING);
        }
    }
}
