/*
 * Builds a warning or error event for a backup, naming the backup in the title and a timeout value
 * in the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;

@EventObject(uuid = "53649201B73141979BB053CB9D8C18FE", id = "error350", supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError350 extends AbstractJobEvent {

    public EventError350(final Long jobId, final String backupName, final Integer timeout) {
        // Job info is set only for a non-null id. The timeout Integer is passed to the template
        // unformatted and may be null.
        if (jobId != null) {
            setJobInfo(EventJobInfo.create(jobId));
        }

        setL7Title("notification.error350.title", backupName);
        setL7Description("notification.error350.text", timeout);

    }
}
