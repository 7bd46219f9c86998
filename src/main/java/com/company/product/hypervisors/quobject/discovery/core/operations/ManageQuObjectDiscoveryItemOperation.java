/*
 * Creates, edits and rolls back quObject discovery items, each inside a transaction that rolls
 * back on any Throwable. Edits and rollbacks take an exclusive lock on the item, then detach and
 * reattach it to work on a fresh copy, and release the lock in a finally block. An item and its
 * state info are saved by separate calls, item first.
 */
package com.company.product.hypervisors.quobject.discovery.core.operations;

import com.company.product.hypervisors.quobject.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectDiscoveryItemServiceException;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectStateInfo;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectDiscoveryItemService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ManageQuObjectDiscoveryItemOperation extends AbstractQuObjectDiscoveryOperation {

  @Autowired
  private QuObjectDiscoveryItemService quObjectDiscoveryItemService;

  /**
   * @return newly created discovery item with applied changes
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public QuObjectDiscoveryItem create(CreateDiscoveryItemRequest request) {
    // The new item starts with its state info in the initial-creation state and with modification
    // allowed. The added and updated timestamps come from two separate clock reads.
    QuObjectDiscoveryItem di = new QuObjectDiscoveryItem().setName(request.getName())
        .setEndpoint(request.getEndpoint())
        .setRegions(request.getRegions())
        .setAccessKey(request.getAccessKey())
        .setSecretAccessKey(request.getSecretAccessKey())
        .setStateInfo(QuObjectStateInfo.createAfterInitialCreationState())
        .setPinnedKey(request.getPinnedKey())
        .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically())
        .setAdded(DatetimeUtils.getCurrentDatetime())
        .setPreventModification(false)
        .setUpdated(DatetimeUtils.getCurrentDatetime());

    // Edits are applied before the first save, so the returned item already carries applied
    // changes.
    di.applyEditChanges();
    // The saved instance returned by the repository replaces the local one, and its state info is
    // then saved by its own call.
    di = gr.save(di);
    gr.save(di.getStateInfo());
    return di;
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public QuObjectDiscoveryItem update(CreateDiscoveryItemRequest request) throws LockServiceException {
    // Stays null if reattaching or locking fails, and that null is what the finally block passes
    // to unlock.
    LockResult lock = null;
    try {
      QuObjectDiscoveryItem di = gr.reattach(request.getDiscoveryItem());

      // A lock failure leaves this method as a LockServiceException. The owner label and the EDIT
      // reason identify who holds the item.
      lock = lockExclusively(di, LockOwner.create(Lang.get("quobject.services.discovery.item.lock.update")),
          LockingConstants.LOCK_REASON.EDIT);
      // Evicted first, as reattaching a held item returns it unchanged.
      gr.detach(di);
      di = gr.reattach(di);
      // Every editable field is overwritten from the request. The chain then moves on to the state
      // info and clears any alert it holds.
      di.setName(request.getName())
          .setUpdated(DatetimeUtils.getCurrentDatetime())
          .setAccessKey(request.getAccessKey())
          .setSecretAccessKey(request.getSecretAccessKey())
          .setEndpoint(request.getEndpoint())
          .setRegions(request.getRegions())
          .setPinnedKey(request.getPinnedKey())
          .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically())
          .getStateInfo()
          .setAlert(null);

      /* After initial partial creation, any change (regardless of how small) should be applied */
      if (di.getStateInfo().getChangeStatus().createIsPending()) {
        di.applyEditChanges();
      }
      else if (di.areCriticalChanges()) {
        // Mark as pending if there are critical changes
        di.getStateInfo().setChangeStatus(QuObjectStateInfo.CHANGE_STATUS.CHANGE_PENDING);
      }
      /* If there are no critical changes, simply apply non-critical ones */
      else {
        di.applyEditChanges();
      }

      // For example, on an item that has already been created, a critical change saves the item in
      // CHANGE_PENDING with its edits held back, while a non-critical change saves it with the
      // edits already applied.
      di = gr.save(di);
      gr.save(di.getStateInfo());
      return di;
    } finally {
      // Runs on success and on failure alike, so the lock is released before the exception
      // propagates.
      lockService.unlock(lock);
    }
  }

  /**
   * Rollback changes that are done on the {@code di} item, and reattach it.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void rollback(QuObjectDiscoveryItem di) throws QuObjectDiscoveryItemServiceException {
    LockResult lock = null;
    try {
      di = gr.reattach(di);

      // An item with no pending changes returns here before any lock is taken.
      if (!di.getStateInfo().getChangeStatus().hasChanges()) {
        return;
      }

      // Locked with the ROLLBACK reason. The same detach-and-reattach step as in update follows.
      lock = lockExclusively(di,
          LockOwner.create(Lang.get("quobject.services.discovery.item.lock.rollback")),
          LockingConstants.LOCK_REASON.ROLLBACK);
      gr.detach(di);
      di = gr.reattach(di);

      /* At this point, nothing should try to get this discovery item, relaxed approach */
      di.rollbackEditChanges();
      // Flushed so that the rolled-back values reach the database before the state is set to OK.
      gr.saveAndFlush(di);
      quObjectDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
    } catch (Throwable t) {
      // Every failure is wrapped, including a lock failure and runtime errors, and the transaction
      // rolls back because of rollbackFor.
      throw new QuObjectDiscoveryItemServiceException(t);
    } finally {
      lockService.unlock(lock);
    }
  }
}
