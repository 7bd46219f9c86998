/*
 * Lists Office 365 recovery items for an item-recovery session by filling in the hooks of the
 * generic list operation. listItems checks that the session context is active, wraps its
 * application type and session in an active OlrSessionInfo, and hands off to the inherited
 * listApplicationDatabase. A root-level listing does not issue a new request: it reuses the items
 * that the session's open call already returned, and it does this under the session context's
 * lock. Opening the application database and listing a root filesystem do nothing here.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractListOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class Office365ListOperation
    extends AbstractListOperation<Office365SessionContext, OlrSession, OlrListResult> {

  /**
   * Passed as the path of each OlrSessionInfo built in listItems.
   */
  private static final String FAKE_OFFICE365_PATH = "";

  private static final String EXCEPTION_SESSION_INACTIVE = "Session is inactive";

  @Override
  protected void listItems(String path, Office365SessionContext sessionContext,
      ItemRecoveryOperation operation, Integer start, Integer limit,
      FlrConstants.LIST_FILTER listFilter, FlrConstants.RECOVERY_VIEW_TYPE viewType)
      throws ItemRecoveryServiceException, GenericException {

    // Only an ACTIVE session context is listed, and any other state is rejected below.
    if (sessionContext.getState().equals(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE)) {
      OlrSessionInfo sessionInfo =
          new OlrSessionInfo(sessionContext.getApplicationType(), FAKE_OFFICE365_PATH,
              sessionContext.getSession()).setState(OlrSessionInfo.STATE.ACTIVE);

      listApplicationDatabase(path, sessionInfo, sessionContext, operation, start, limit,
          listFilter);
    } else {
      // The message puts the concrete class name in front of the inactive-session text.
      throw new FeatureNotSupportedException(
          String.format("%s: %s", getClass().getName(), EXCEPTION_SESSION_INACTIVE));
    }
  }

  @Override
  protected void listRootFilesystem(String path, Office365SessionContext sessionContext,
      ItemRecoveryOperation operation, FlrConstants.RECOVERY_VIEW_TYPE viewType) {}

  @Override
  protected void listRootApplicationDatabase(String path, Office365SessionContext sessionContext,
      ItemRecoveryOperation operation) {
    // Holding the context lock makes the open-result lookup and the completion of the listing one
    // step for this session.
    synchronized (sessionContext.getLOCK()) {
      OlrOpenResult openResult =
          (OlrOpenResult) findOpenOperationResult(sessionContext,
              OlrOpenRequest.class);

      // Without a recorded OlrOpenRequest result there is nothing to list, so the root listing is
      // reported as unsupported.
      if (Objects.isNull(openResult)) {
        throw new FeatureNotSupportedException();
      }

      RestorableItem[] items = openResult.getItems();
      // A null item array becomes an empty one, so a result is still built and it reports a count
      // of 0.
      if (Objects.isNull(items)) {
        items = new RestorableItem[] {};
      }

      // The last argument is the item count, so three open items give 3.
      FlrSessionListResult listResult =
          new FlrSessionListResult(items, path, sessionContext.isOlrSupport(), false,
              FlrConstants.LIST_RESULT.OK, null, null, items.length);

      completeListOperation(sessionContext, operation, path, listResult);
    }
  }
  
  @Override
  protected void openApplicationDatabase(String path, Office365SessionContext sessionContext,
      ItemRecoveryOperation operation) {
    //nothing special to do here, just skip this operation.
  }

  /**
   * Items are taken from the list result as returned, with no null check.
   */
  @Override
  protected RestorableItem[] getRestorableItems(OlrListResult result) {
    return result.getItems();
  }

}
