/*
 * Builds a transient BMR notification that a repository action has stopped. The action is turned
 * into a description text by the inherited getDescription, wrapped as an i18n key and placed in
 * the description before the name of the given item.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "0B78FD8B2DCF465CA17613CC7E91B192", id = "bmr18", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BmrEventError18 extends AbstractRepositoryEvent {

  public BmrEventError18(Identifiable br, BackupService.REPO_ACTION action) {

    String actionText = getDescription(action);

    setL7Title("notification.bmr.has.stopped");
    setL7Description("notification.bmr18.text", I18nKeyUtils.i18nKey(actionText), br.getName());
  }
}
