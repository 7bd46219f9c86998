/*
 * Reports, as a persistent job event, which default full-backup setting was applied to a job and
 * with what value. The constructor localizes the setting through its L7 token, and
 * renderAppliedValue turns the applied value into display text, with a special case for each
 * setting kind.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.service.backupMode.FullBackupRunSettings;
import com.company.product.services.util.schedule.ScheduleConstants;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
        uuid = "5C1D4E8F2A7B46C0B93E7D1A4F82C6E5",
        id = "joex147",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class EventJoex147 extends AbstractJobEvent {

    public EventJoex147(Job job, FullBackupRunSettings settings) {
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setL7Title("notification.joex147.title", toVid(job), job.getName());
        this.setL7Description("notification.joex147.text",
                toVid(job),
                job.getName(),
                Lang.get(settings.getAppliedDefaultSetting().getL7Token()),
                renderAppliedValue(settings));
    }

    private static String renderAppliedValue(FullBackupRunSettings settings) {
        switch (settings.getAppliedDefaultSetting()) {
            case DAY_OF_WEEK:
                // The value is a one-based index into DAY_MASK, so 1 selects values()[0] and
                // builds the key common.WEEKDAYS followed by that constant's name. A value of 0,
                // or one above the constant count, throws ArrayIndexOutOfBoundsException.
                String day = ScheduleConstants.DAY_MASK.values()[settings.getAppliedDefaultValue().intValue() - 1].name();
                return Lang.get("common.WEEKDAYS." + day);
            // This case and the next return fixed texts and ignore the numeric value.
            case DAY_OF_MONTH:
                return Lang.get("notification.joex147.value.firstDayOfMonth");
            case JOB_RUN_NUMBER:
                return Lang.get("notification.joex147.value.fifthJobRun");
            default:
                // Any other setting prints the raw value; String.valueOf turns a null value into
                // the text null.
                return String.valueOf(settings.getAppliedDefaultValue());
        }
    }
}
