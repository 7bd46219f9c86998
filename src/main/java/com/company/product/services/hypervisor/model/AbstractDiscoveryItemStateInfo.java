package com.company.product.services.hypervisor.model;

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
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import java.util.List;

import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * The columns and rules of the state row of a discovery item, shared by the state info entities of the hypervisor
 * types; each names its own entity and table. The setters return the entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@FieldDefaults(level = PRIVATE)
@Getter
public abstract class AbstractDiscoveryItemStateInfo<T extends AbstractDiscoveryItemStateInfo<T>>
        implements DiscoveryItemStateInfo {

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
     * A new instance of the entity's own type.
     */
    protected abstract T newInstance();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * State given to a freshly created item: creation pending, no status, state OK, progress 0.
     */
    protected T toInitialCreationState() {
        return setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setStatus(STATUS status) {
        this.status = status;
        return self();
    }

    public T setState(Stateful.STATE state) {
        this.state = state;
        return self();
    }

    public T setChangeStatus(CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return self();
    }

    @Override
    public T setProgress(Integer progress) {
        this.progress = progress;
        return self();
    }

    @Override
    public T setAlert(Alert alert) {
        this.alert = alert;
        return self();
    }

    /**
     * The copy has no id and its own copy of the source's alert, as each row owns its alert.
     */
    public T cloneInstance() {
        return newInstance()
                .setAlert(alert == null ? null : alert.cloneInstance())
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
