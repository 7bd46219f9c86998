/*
 * Builds and sends HTML digest emails of event notifications and alarms, once per tenant,
 * throttled by schedule state kept in settings. run visits each enabled local tenant, including
 * the master, as the system user: it first releases orphaned deferred digests, then checks that
 * notification is configured and a digest is due. It then fetches non-critical and critical digest
 * info from the data-mining service and renders each into a subject and an HTML body. After each
 * send attempt, the event ids are marked delivered. The last creation time and the hourly send
 * count are read through the settings resolver and written back through settingsService.
 */
package com.company.product.services.event.digest;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.dto.DigestEmailInfo;
import com.company.product.services.event.mining.dto.DigestEmailNotificationGroup;
import com.company.product.services.event.mining.dto.DigestEmailNotificationItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.notification.message.core.MessageNotificationServiceException;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component whose only entry point is run; it keeps no mutable fields of its own, so all
 * schedule state between runs lives in the settings store.
 */
@Component
public class CreateDigestEmailOperation {
	
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	@Autowired
	private MessageNotificationSettingsResolver messageNotificationSettingsResolver;
	
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	
	@Autowired
	private EventDataMiningService eventDataMiningService;
	
	@Autowired
	private EventDigestService eventDigestService;
	
	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	
	@Autowired
	private MessageNotificationService messageNotificationService;
	
	@Autowired
	private BrandingResolver brandingResolver;
	
	/**
	 * In MessageFormat patterns a doubled single quote gives one literal quote, so these render as
	 * style='...'; a single quote would open a quoted section and stop {0} from being replaced.
	 */
	private static final String CRITICAL_HEADER = "<h4 style=''color: #d04437''>{0}</h4>"; // Red heading for
																							// critical text
	private static final String GROUPS_NAME_ROW_FORMAT = "<h4 style=''margin-bottom: 10px;''>{0}</h4>";
	/**
	 * Opens an li and a nested ul that GROUP_NAME_ROW_END_TAG closes; appendGroupsToDescription
	 * appends the two as a pair around each group's items.
	 */
	private static final String GROUP_NAME_ROW_FORMAT = "<li>{0}<ul style=''margin: 6px''>";
	private static final String GROUP_NAME_ROW_END_TAG = "</ul></li>";
	private static final String DATE_AND_TITLE_ROW_FORMAT = "<li>{0} {1}</li>";
	private static final String DESCRIPTION_ROW_FORMAT = "<div style=''margin-bottom: 10px;''>{0}</div>";
	private static final String OMITTED_TEXT_ROW_FORMAT = "<p>{0}</p>";
	private static final String ROW_BREAK = "<br/>";
	
	/**
	 * Each tenant is handled inside its own try, so a Throwable from one tenant is logged and the
	 * loop goes on to the next tenant.
	 */
	public void run() {
		Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
		for (String tid : tenants.keySet()) {
			try {
				new RunAsClosure() {
					
					@Override
					public <T> T execute() throws Exception {
						// Runs before digest creation in each tenant;
						// releaseOrphanedDeferredDigest catches and logs its own failures, so
						// createDigestEmails still runs when it fails.
						releaseOrphanedDeferredDigest();
						createDigestEmails();
						return null;
					}
				}.runAsSystemNoException(tid);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}
	
	private void releaseOrphanedDeferredDigest() {
		try {
			eventDigestService.releaseOrphanedDeferredDigest();
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
	
	/**
	 * Returns early, sending nothing, when messaging is not configured, when there are no
	 * recipients, when neither errors nor warnings are enabled, or when the schedule says no
	 * digest is due yet; otherwise it queries and delivers the non-critical digest and then the
	 * critical one.
	 */
	private void createDigestEmails() throws SettingServiceException, EventServiceException,
	        MessageNotificationServiceException {
		
		if (!messageNotificationService.isConfigured()) {
			return;
		}
		
		Boolean sendErrors = messageNotificationSettingsResolver.isSendErrors();
		Boolean sendWarnings = messageNotificationSettingsResolver.isSendWarnings();
		String emailNotificationsRecipients = messageNotificationSettingsResolver.getRecipientsAddress();
		// Example: sendErrors false, sendWarnings true and recipients "" gives false, so the
		// method returns before any schedule state is touched.
		boolean sendNotificationsEnabled = (sendErrors || sendWarnings) && (emailNotificationsRecipients != null)
		        && !emailNotificationsRecipients.isEmpty();
		if (!sendNotificationsEnabled) {
			return;
		}
		
		// These limit settings and the 5-minute default below are used only by
		// shouldCreateDigestEmailNow, which uses the configured frequency when limiting is on and
		// the default interval when it is off.
		Boolean isLimitEmailNotification = messageNotificationSettingsResolver.isLimitEmailNotification();
		Integer emailNotificationFrequency = messageNotificationSettingsResolver.getEmailNotificationFrequency();
		Integer notificationsPerHour = messageNotificationSettingsResolver.getEmailNotificationsPerHour();
		
		// default is 5 minutes
		Integer defaultDigestEmailCreationInterval = 5;
		Integer notificationsInCurrentHour = messageNotificationSettingsResolver.getEmailNotificationsInCurrentHour();
		DateTime lastCreationDateTime = messageNotificationSettingsResolver.getEmailLastCreationDateTime();
		List<String> skippedEventNameList = messageNotificationSettingsResolver.getSkippedEventNameList();
		
		Boolean shouldCreateDigestEmailNow = shouldCreateDigestEmailNow(isLimitEmailNotification,
		        emailNotificationFrequency, notificationsPerHour, notificationsInCurrentHour,
		        defaultDigestEmailCreationInterval, lastCreationDateTime);
		if (!shouldCreateDigestEmailNow) {
			return;
		}
		
		alerter.l7info("services.event.create.digest.emails.starts",
		        new Object[] { String.join(",", skippedEventNameList), sendErrors, sendWarnings });
		
		// One request object is reused for both queries; setCritical returns the same request, so
		// each getDigestEmailInfo call sees the flag set just before it.
		GetDigestEmailInfoRequest request = new GetDigestEmailInfoRequest().setIsSendErrors(sendErrors)
		        .setIsSendWarnings(sendWarnings).setSkipEventNames(skippedEventNameList);
		
		GetDigestEmailInfoResponse response = eventDataMiningService.getDigestEmailInfo(request.setCritical(false));
		GetDigestEmailInfoResponse responseCritical = eventDataMiningService
		        .getDigestEmailInfo(request.setCritical(true));
		
		// Non-critical first, then critical; each response marks only its own event ids.
		deliverDigestEmail(response, false, emailNotificationsRecipients);
		deliverDigestEmail(responseCritical, true, emailNotificationsRecipients);
	}
	
	/**
	 * Passed-over ids are marked delivered before anything is sent, whatever the outcome. Composed
	 * ids are marked only when createDigestEmail returns true, so a failed or skipped send leaves
	 * them unmarked.
	 */
	private void deliverDigestEmail(GetDigestEmailInfoResponse response, boolean isCritical,
	        String emailNotificationsRecipients) throws MessageNotificationServiceException, EventServiceException {
		eventDigestService.markDigestDelivered(response.getPassedOverEventIds()); // Mark passedOverEventIds as
		                                                                          // digest-delivered
		if (createDigestEmail(response.getDigestEmailInfo(), isCritical, emailNotificationsRecipients)) {
			eventDigestService.markDigestDelivered(response.getComposedEventIds()); // Create digest email and
			                                                                        // mark composedEventIds as
			                                                                        // digest-delivered
		}
	}
	
	private boolean createDigestEmail(DigestEmailInfo digestEmailInfo, boolean isCritical,
	        String emailNotificationsRecipients) throws MessageNotificationServiceException {
		// Null or empty info counts as success (true), so the caller still marks the composed ids;
		// only a log line is written, with text chosen by getDigestEmailMessage.
		if (digestEmailInfo == null || digestEmailInfo.isEmptyNotificationAndAlarm()) {
			alerter.l7info("services.event.task.not.create.digest.emails",
			        new Object[] { getDigestEmailMessage(digestEmailInfo) });
			return true;
		}
		
		// Host name feeds both the subject prefix and the product-version line of the body.
		String hostname = NetUtils.getHostname();
		
		String title = getDigestEmailTitle(digestEmailInfo, hostname, isCritical);
		String description = getDigestEmailDescription(digestEmailInfo, hostname, isCritical);
		
		// An empty body returns false without sending; otherwise the result of sendNotification
		// decides whether composed ids get marked.
		if (!description.isEmpty()) {
			return messageNotificationService.sendNotification(title, description, emailNotificationsRecipients, null,
			        true);
			
		}
		
		return false;
	}
	
	/**
	 * Picks the log text: one key when the info object is null, another when it exists but has no
	 * alarms or notifications.
	 */
	private String getDigestEmailMessage(DigestEmailInfo digestEmailInfo) {
		return (digestEmailInfo == null)
		        ? Lang.get("services.event.digest.emails.info.null")
		        : Lang.get("services.event.digest.emails.new.alarm.and.notification.empty");
		
	}
	
	/**
	 * Appends, in order: the red critical header (critical only), the product/version/host line,
	 * the tenant line, the system group, the job groups, the item groups, and the omitted-count
	 * note. Text taken from events and group names is passed through escapeHtml; localized strings
	 * are appended as they are.
	 */
	private String getDigestEmailDescription(DigestEmailInfo digestEmailInfo, String hostname, boolean isCritical) {
		
		// Read once per body and shared by the system items and appendGroupsToDescription, so
		// every date in one email uses the same format.
		String DATE_FORMAT = LocaleUtils.getTimestampFormat4();
		StringBuilder descriptionBuilder = new StringBuilder();
		
		if (isCritical) {
			descriptionBuilder.append(MessageFormat.format(CRITICAL_HEADER,
			        Lang.get("services.event.digest.emails.critical.error.text")));
		}
		descriptionBuilder.append(Lang.get("services.event.digest.emails.product.version",
		        brandingResolver.getProductName(), VersionService.getProductVersion().getVersion(),
		        RenderingUtils.prettyEmpty(hostname)));
		
		String tenantName = getTenantName();
		// getTenantName returns "" when multitenancy is off, so this line appears only in
		// multitenant mode with a non-empty name.
		if (tenantName != null && !tenantName.isEmpty()) {
			descriptionBuilder.append(ROW_BREAK).append(
			        Lang.get("services.event.digest.emails.tenant.name", RenderingUtils.escapeHtml(tenantName)));
		}
		
		// The system group is rendered as a heading followed by its items directly, without the
		// per-group li/ul nesting that job and item groups get.
		DigestEmailNotificationGroup systemGroup = digestEmailInfo.getSystemDigestEmailNotificationGroup();
		if (systemGroup != null) {
			descriptionBuilder
			        .append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT,
			            RenderingUtils.escapeHtml(systemGroup.getNotificationGroupName())));
			
			List<DigestEmailNotificationItem> details = systemGroup.getDigestEmailNotificationItems();
			// Collections.sort reorders the DTO's own list in place using the items' natural
			// ordering.
			Collections.sort(details);
			
			for (DigestEmailNotificationItem detail : details) {
				descriptionBuilder.append(MessageFormat.format(DATE_AND_TITLE_ROW_FORMAT,
				    com.company.product.utils.RenderingUtils.prettyDate(detail.getNotificationDate(), DATE_FORMAT),
				    RenderingUtils.escapeHtml(detail.getTitle())));
				descriptionBuilder.append(MessageFormat.format(DESCRIPTION_ROW_FORMAT,
				    RenderingUtils.escapeHtml(detail.getDescription())));
			}
		}
		
		List<DigestEmailNotificationGroup> jobGroups = digestEmailInfo.getJobDigestEmailNotificationGroups();
		// The section heading is written only for a non-null, non-empty list; groups are sorted in
		// place by their natural order before rendering.
		if (jobGroups != null && jobGroups.size() > 0) {
			descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT,
			    Lang.get("services.event.digest.emails.group.jobs")));
			Collections.sort(jobGroups);
			appendGroupsToDescription(DATE_FORMAT, descriptionBuilder, jobGroups);
		}
		
		List<DigestEmailNotificationGroup> itemGroups = digestEmailInfo.getItemDigestEmailNotificationGroups();
		if (itemGroups != null && itemGroups.size() > 0) {
			descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT,
			    Lang.get("services.event.digest.emails.group.items")));
			Collections.sort(itemGroups);
			appendGroupsToDescription(DATE_FORMAT, descriptionBuilder, itemGroups);
		}
		
		Integer olderMessagesOmitted = digestEmailInfo.getOlderMessagesOmitted();
		// Example: a value of 12 appends one paragraph with the localized note filled with 12;
		// null or 0 appends nothing.
		if (olderMessagesOmitted != null && olderMessagesOmitted > 0) {
			String omittedNote = Lang.get("services.event.digest.emails.older.messages.omitted", olderMessagesOmitted);
			descriptionBuilder.append(MessageFormat.format(OMITTED_TEXT_ROW_FORMAT, omittedNote));
		}
		return descriptionBuilder.toString();
	}
	
	/**
	 * For each group: an li with the escaped group name and an opened ul, then the sorted items as
	 * date/title and description rows, then the closing tags. It is used for both job and item
	 * groups.
	 */
	private void appendGroupsToDescription(String dateFormat, StringBuilder descriptionBuilder,
	        List<DigestEmailNotificationGroup> groupList) {
		for (DigestEmailNotificationGroup jobGroup : groupList) {
			descriptionBuilder.append(MessageFormat.format(GROUP_NAME_ROW_FORMAT,
			    RenderingUtils.escapeHtml(jobGroup.getNotificationGroupName())));
			
			List<DigestEmailNotificationItem> details = jobGroup.getDigestEmailNotificationItems();
			Collections.sort(details);
			
			for (DigestEmailNotificationItem detail : details) {
				descriptionBuilder.append(MessageFormat.format(DATE_AND_TITLE_ROW_FORMAT,
				    com.company.product.utils.RenderingUtils.prettyDate(detail.getNotificationDate(), dateFormat),
				    RenderingUtils.escapeHtml(detail.getTitle())));
				descriptionBuilder.append(MessageFormat.format(DESCRIPTION_ROW_FORMAT,
				    RenderingUtils.escapeHtml(detail.getDescription())));
			}
			descriptionBuilder.append(GROUP_NAME_ROW_END_TAG);
		}
	}
	
	/**
	 * Subject is warning prefix (critical only) + host prefix + tenant prefix + count text.
	 * Example: critical, host "srv1", multitenancy off, 2 alarms, 0 notifications gives the
	 * warning prefix, the prefix built from srv1, then the single-type title with 2 and the plural
	 * alarm word.
	 */
	private String getDigestEmailTitle(DigestEmailInfo digestEmailInfo, String hostname, boolean isCritical) {
		String hostnamePrefix = "";
		String tenantPrefix = "";
		
		// These Integer counts are unboxed to int when passed to getEmailTitle.
		Integer numberOfAlarms = digestEmailInfo.getNumberOfAlarms();
		Integer numberOfNotifications = digestEmailInfo.getNumberOfNotifications();
		String title = getEmailTitle(numberOfAlarms, numberOfNotifications);
		
		if (hostname != null && !hostname.isEmpty()) {
			hostnamePrefix = Lang.get("services.event.digest.emails.prefix", hostname);
		}
		
		String tenantName = getTenantName();
		if (tenantName != null && !tenantName.isEmpty()) {
			tenantPrefix = Lang.get("services.event.digest.emails.prefix", tenantName);
		}
		
		title = ((isCritical) ? Lang.get("services.event.digest.emails.warning.prefix") : "") + hostnamePrefix + tenantPrefix + title;
		
		return title;
	}
	
	/**
	 * pluralText picks the singular or plural word for each count. The two-type title is used only
	 * when both counts are positive; with 0 alarms the notifications branch runs, even when the
	 * notification count is also 0.
	 */
	private String getEmailTitle(int numberOfAlarms, int numberOfNotifications) {
		String alarmText = RenderingUtils.pluralText(numberOfAlarms, Lang.get("common.alarm"),
		    Lang.get("common.alarms"));
		String notificationText = RenderingUtils.pluralText(numberOfNotifications,
		    Lang.get("common.notification"), Lang.get("common.notifications"));
		
		String title;
		
		if (numberOfAlarms > 0) {
			if (numberOfNotifications > 0) {
				// There are both alarms and notifications
				title = Lang.get("services.event.digest.emails.alarm.and.notification.title", numberOfAlarms,
				    alarmText, numberOfNotifications, notificationText);
			} else {
				// There are alarms only
				title = Lang.get("services.event.digest.emails.alarm.or.notification.title", numberOfAlarms,
				    alarmText);
			}
		} else {
			// There are notifications only
			title = Lang.get("services.event.digest.emails.alarm.or.notification.title", numberOfNotifications,
			    notificationText);
		}
		
		return title;
	}
	
	/**
	 * With no stored time, now is saved and used, so the first run only starts the interval.
	 * Example, limiting off: last 10:00, now 10:04, 10:05 > 10:04 gives false; at 10:05 it gives
	 * true and 10:05 is saved. Limiting on: frequency 15, 4 per hour, count 4 gives false even
	 * after 15 minutes; count 3 gives true and saves 4.
	 */
	private Boolean shouldCreateDigestEmailNow(Boolean isLimitEmailNotification, Integer emailNotificationFrequency,
	        Integer notificationsPerHour, Integer notificationsInCurrentHour, Integer defaultDigestEmailCreationInterval,
	        DateTime lastCreationDateTime) throws SettingServiceException {
		DateTime now = DatetimeUtils.getCurrentDatetime();
		if (lastCreationDateTime == null) {
			setLastCreationDateTime(now);
			lastCreationDateTime = now;
		}
		// The hourly count is reset, both in settings and locally, only when a run falls in minute
		// 0 of an hour; the reset happens before the limit test in the same call.
		if (now.getMinuteOfHour() == 0) {
			setNotificationsInCurrentHour(0);
			notificationsInCurrentHour = 0;
		}
		
		boolean shouldCreateDigestEmail;
		// Both branches store the creation time when a digest is due. Only the limited branch
		// raises the hourly count.
		if (!isLimitEmailNotification) {
			shouldCreateDigestEmail = lastCreationDateTime.plusMinutes(defaultDigestEmailCreationInterval)
			        .getMillis() <= now.getMillis();
			if (shouldCreateDigestEmail) {
				setLastCreationDateTime(now);
			}
		} else {
			if ((lastCreationDateTime.plusMinutes(emailNotificationFrequency).getMillis() <= now.getMillis())
			        && (notificationsPerHour > notificationsInCurrentHour)) {
				shouldCreateDigestEmail = true;
				setNotificationsInCurrentHour(notificationsInCurrentHour + 1);
				setLastCreationDateTime(now);
			} else {
				shouldCreateDigestEmail = false;
			}
		}
		return shouldCreateDigestEmail;
	}
	
	/**
	 * Stores the count as decimal text under a fixed settings key.
	 */
	private void setNotificationsInCurrentHour(Integer notificationsInCurrentHour) throws SettingServiceException {
		settingsService.setValue("system.email.notifications.in.current.hour",
		    notificationsInCurrentHour.toString());
	}
	
	/**
	 * Stored as DateTime.toString text, which for Joda is the ISO-8601 form with offset.
	 */
	private void setLastCreationDateTime(DateTime lastCreationDateTime) throws SettingServiceException {
		settingsService.setValue("system.email.last.creation.datetime",
		    lastCreationDateTime.toString());
	}
	
	/**
	 * Returns "" rather than null outside multitenancy mode, so callers' non-empty checks leave
	 * out every tenant prefix and tenant line.
	 */
	private String getTenantName() {
		return (MultitenancyInfoService.isMultitenancyModeEnabled())
		        ? multitenancyInfoService.getTenantInfo().getName()
		        : "";
	}
}
