/*
 * Builds a transient BMR notification that a job cannot start. The repository's detach reason is
 * turned into a description text by the inherited getDescription and wrapped as an i18n key.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "CCA4633F5D554679804FAA81D2DD9613", id = "bmr5", isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BmrEventError5 extends AbstractRepositoryEvent {

  public BmrEventError5(Identifiable source, BackupRepository repository, JobTypeDescriptor descriptor, StateInfo.DETACH_REASON reason) {

    String reasonText = getDescription(reason);

    setL7Title("notification.bmr.cannot.started");
    // The repository name is the first argument of the description text and the reason key is the
    // second.
    setL7Description("notification.bmr5.text", repository.getName(), I18nKeyUtils.i18nKey(reasonText));
  }
}
