/*
 * Sends queued email notifications for every enabled local tenant, including the master, and
 * deletes old ones. The scheduled caller runs run(), which holds a non-blocking lock so
 * overlapping invocations return at once. It then runs sendPending and removeObsolete for each
 * tenant id under a RunAsClosure. sendPending picks notifications still in CREATED state and
 * builds each email through constructRequest inside a read closure. The outcome of the send is
 * recorded through state, retryCount and lastTry, and the notification is saved. removeObsolete
 * passes a cutoff of twelve hours ago to the DAO inside a write closure, so unsent notifications
 * are cleaned up even when email is never configured.
 */
package com.company.product.services.notification.message.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.dao.MessageNotificationDao;
import com.company.product.services.notification.message.core.model.Notification;
import com.company.product.services.notification.message.core.model.NotificationAttachment;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendQueuedNotificationsOperation {
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private EmailService emailService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	@Autowired
	private MessageNotificationDao messageNotificationDao;
	private final Lock singleUseLock = new ReentrantLock();
	private final int MAX_NOTIFICATION_TTL = 12; // hours
	private final int MAX_RETRY_COUNT = 3;
	private final int RATE_RETRY_SECONDS = 7200; // 2hours

	public void run() {
		// tryLock never waits, so a run that starts while another is active does nothing.
		if (!singleUseLock.tryLock()) {
			return;
		}

		try {
			// The return still passes through the finally block, so the lock is always released.
			if (!MultitenancyInfoService.isMasterTenantEnabled()) {
				return;
			}

			Map<String, TenantInfo> tenantsInfoMap = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
			for (String tid : tenantsInfoMap.keySet()) {
				(new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						sendPending();
						removeObsolete();
						return null;
					}
				}).runAsSystemNoException(tid);

			}
		} finally {
			singleUseLock.unlock();
		}
	}

	private void sendPending() {
		try {
			Integer totalCount = gr.getInstanceCount(Notification.class);
			if (totalCount == 0) {
				return;
			}

			if (!emailService.isConfigured()) {
				// Nothing is sent or changed while email is unconfigured, so queued notifications
				// stay CREATED until removeObsolete reaches them.
				alerter.l7info("services.notification.thread.cannot.send", MAX_NOTIFICATION_TTL);
			} else {
				List<Notification> notifications = gr.getMultipleByAttribute(Notification.class, null,
						"state", Notification.STATE.CREATED);
				DateTime now = DatetimeUtils.getCurrentDatetime();
				// This is computed once per pass, before any sends, so a success earlier in the
				// same loop does not change the failure rule below.
				boolean existsSuccessful = gr.exists(Notification.class, "state", Notification.STATE.SUCCEDED);
				for (Notification notification : notifications) {
					// Throttles retries: a notification last tried 3600 seconds ago is skipped
					// because it is under 7200, while one tried 7200 or more seconds ago is
					// attempted.
					if (notification.getLastTry() != null && Seconds.secondsBetween(notification.getLastTry(), now).isLessThan(Seconds.seconds(RATE_RETRY_SECONDS))) {
						continue;
					}

					SendEmailRequest request  = constructRequest(notification);
					boolean failed = false;
					try {
						// An HTML email with an empty body fails at once, without a send attempt,
						// and keeps its old lastTry.
						if (request.isHtml() && StringUtils.isEmpty(request.getMessage())) {
							alerter.l7info("services.notification.cannot.send3");
							notification.setState(Notification.STATE.FAILED);
							gr.save(notification);
							continue;
						}
						emailService.sendEmail(request);
					} catch (EmailServiceException ese) {
						alerter.error(ese);
						alerter.l7info("services.notification.cannot.send2", Utils.getDescription(ese));
						failed = true;
					}
					if (failed) {
						// When no notification has ever succeeded and more than one exists, the
						// first failure is final, and retry counting is skipped. Otherwise a
						// failure at retryCount 3 marks the notification FAILED, and lower counts
						// are incremented, for example from 1 to 2.
						if (!existsSuccessful && totalCount > 1) {
							notification.setState(Notification.STATE.FAILED);
						} else if (notification.getRetryCount() == MAX_RETRY_COUNT) {
							notification.setState(Notification.STATE.FAILED);
						} else {
							notification.setRetryCount(notification.getRetryCount() + 1);
						}
					} else {
						notification.setState(Notification.STATE.SUCCEDED);
					}
					// Every attempt stamps lastTry, successful or not, and this stamp is what the
					// 7200-second check reads on the next pass.
					notification.setLastTry(DatetimeUtils.getCurrentDatetime());
					gr.save(notification);
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * The detached notification is reattached inside gr.readAndReturn, so its attachment list and
	 * fields are read within that closure before the request is returned.
	 */
	private SendEmailRequest constructRequest(final Notification notification) throws Exception {
		return (SendEmailRequest)gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {

				Notification localNotification = gr.reattach(notification);
				List<MessageAttachmentInfo> attachments = null;
				if (localNotification.getAttachments() != null) {
					attachments = new ArrayList<MessageAttachmentInfo>(localNotification.getAttachments().size());
					for (NotificationAttachment na : localNotification.getAttachments()) {
						// Each attachment is sent under its file's base name, and its killFile
						// flag is passed along to the attachment info.
						File file = new File(na.getPath());
						attachments.add(new MessageAttachmentInfo(file, file.getName(),
								na.getKillFile().booleanValue()));
					}
				}

				SendEmailRequest request = new SendEmailRequest()
						.setSubject(localNotification.getTitle())
						.setMessage(localNotification.getDescription())
						.setTo(localNotification.getRecipientList())
						.setAttachments(attachments);
				if (localNotification.getUseRichFormat() == true) {
					// Rich-format notifications switch the request to HTML using the templates
					// directory given here.
					request.useHtml("tomcat/webapp/default/templates/");
				}

				return (T)request;
			}
		});
	}

	private void removeObsolete() {
		try {
			gr.write(() -> {
				DateTime nowMinus12 = DatetimeUtils.getCurrentDatetime().minusHours(MAX_NOTIFICATION_TTL);
				messageNotificationDao.removeOlderThan(nowMinus12);
			});
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
