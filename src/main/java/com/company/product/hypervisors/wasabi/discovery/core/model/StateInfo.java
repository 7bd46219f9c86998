package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
import com.company.product.utils.CollectionUtils;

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

import lombok.Data;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Tracks current state of {@link WasabiDiscoveryItem discovery item} during its refresh/discovery process.
 */
@Entity(name = "wasabiDiStateInfo")
@Table(name = "wasabi_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Data
@Accessors(chain = true)
public class StateInfo implements DiscoveryItemStateInfo {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @Column(name = "Status", nullable = false)
  private STATUS status;

  @Basic
  @Column(name = "State", nullable = false)
  private Stateful.STATE state;

  @Basic
  @Column(name = "ChangeStatus", nullable = false)
  private CHANGE_STATUS changeStatus;

  @Basic
  @Column(name = "Progress", nullable = false)
  private Integer progress;

  /**
   * The state info owns its alert: clearing or replacing it deletes the old alert row through
   * orphanRemoval.
   */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @JoinColumn(name = "AlertId", nullable = true)
  private Alert alert;

  /**
   * Starting state of a new item: CREATE_PENDING, no status, OK state and 0 progress. Because
   * hasChanges() is true here, refresh-all skips the item until its changes are applied.
   */
  public static StateInfo createAfterInitialCreationState() {
    return new StateInfo().setChangeStatus(CHANGE_STATUS.CREATE_PENDING).setStatus(STATUS.NONE)
        .setState(Stateful.STATE.OK).setProgress(0);
  }

  public enum STATUS {
    /**
     * No special status is reported
     */
    NONE,
    UPDATING;

    /**
     * Only UPDATING counts as intermediate. Items still in it after a restart are treated as
     * orphaned and refreshed again.
     */
    public static List<STATUS> getIntermediateStates() {
      return CollectionUtils.arl(UPDATING);
    }
  }

  public enum CHANGE_STATUS {
    /**
     * No unapplied changes
     */
    NONE,

    /**
     * After initial creation, some critical information is still not gathered. Due to that fact, this type of
     * discovery item is not usable. It can't be refreshed, nor discovered. Since, the user
     * can change the parameters (address, credentials, ...) it is good to show changed info even before we gather all
     * information. This way, user will know how we interpreted information he provided. The user can then either remove
     * this instance directly, or modify parameters (if he made mistake the first time), and let the engine try to gather
     * all needed information.
     */
    CREATE_PENDING,

    /**
     * A discovery item has undergone some configuration change that is pending.
     */
    CHANGE_PENDING;

    /**
     * True for both CREATE_PENDING and CHANGE_PENDING. Refresh-all skips such items, and rollback
     * acts only on them.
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
}
