package com.company.product.services.reporting.core;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.events.CannotCreateJobReportEvent;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Creates reports and mails the job run reports to their recipients.
 */
@Service
public class ReportingService {

    private static final String TEMPLATE_USER_AUTHENTICATION_BACKUP_CODES = "user-authentication-backup-codes";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private CreateJobReportOperation createJobReportOperation;

    @Autowired
    private PdfHtmlReportWriter pdfHtmlReportWriter;

    @Autowired
    private EmailService emailService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Creates the report of the job's last run and mails it to the recipients: the report in the
     * message body with its PDF attached. Without recipients of its own, the job's report goes to
     * the system's job report recipients. A failure raises an alarm instead of being thrown.
     */
    public void createAndSendJobRunReport(Job job, @N String recipientList, DateTimeZone clientZone) {
        GeneratedReport report = null;
        try {
            String to = resolveRecipients(recipientList);
            if (StringUtils.isBlank(to)) {
                throw new ReportingServiceException(Lang.get("service.reporting.job.no.recipients", job.getName()));
            }
            if (!emailService.isConfigured()) {
                throw new ReportingServiceException(Lang.get("service.reporting.email.not.configured"));
            }
            CreateJobReportResponse response = createJobReportOperation.run(job, clientZone, ReportingConstants.OUTPUT_TYPE.PDF,
                    null, null, null, true);
            report = response.getReport();
            File pdf = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.PDF);
            File html = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
            String subject = Lang.get("service.reporting.job.email.subject", brandingResolver.getProductName(), job.getName(),
                    response.getLastRunStatus());
            SendEmailRequest request = new SendEmailRequest()
                    .setTo(to)
                    .setSubject(subject);
            if (html != null && html.exists()) {
                request.setMessage(Files.readString(html.toPath(), StandardCharsets.UTF_8)).useHtml(html.getParent());
            } else {
                request.setMessage(subject);
            }
            List<MessageAttachmentInfo> attachments = new ArrayList<>();
            if (pdf != null) {
                String fileName = RenderingUtils.renderFilename(Lang.get("service.reporting.job.email.attachment",
                        job.getName(), RenderingUtils.prettyDateEn(DatetimeUtils.getCurrentDatetimeInTz(clientZone.getID()),
                                LocaleUtils.getTimestampFormat7En())), "_") + "." + ReportingConstants.OUTPUT_TYPE.PDF.getExtension();
                attachments.add(new MessageAttachmentInfo(pdf, fileName, true));
            }
            request.setAttachments(attachments);
            emailService.sendEmail(request);
            alerter.l7info("service.reporting.job.email.sent", job.getName(), to);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.alarmError(SOURCE.REPORTING, new CannotCreateJobReportEvent(job, Utils.getDescription(t)));
        } finally {
            deleteHtml(report);
        }
    }

    /**
     * Creates the sheet of a user's two-factor authentication secret, QR code and backup codes as
     * PDF; the HTML it is made from is returned too and left to the caller to remove.
     */
    public CreateUserAuthenticationBackupCodeReportResponse createUserAuthenticationBackupCodesRunReport(
            CreateUserAuthenticationBackupCodeReportRequest request) throws ReportingServiceException {
        try {
            DateTime now = new DateTime();
            HeaderInfoDto headerInfo = new HeaderInfoDto()
                    .setLogo(brandingResolver.getLogoPath())
                    .setLine1(Lang.get("service.reporting.user.authentication.backup.codes.title"))
                    .setLine2(brandingResolver.getProductName())
                    .setTimestamp(RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat3()));
            TemplatingContext context = new TemplatingContext()
                    .putVariable("header", headerInfo)
                    .putVariable("secretKey", request.getSecretKey())
                    .putVariable("qrCode", request.getQrCode())
                    .putVariable("backupCodes", request.getBackupCodes());
            String fileName = RenderingUtils.renderFilename(Lang.get("service.reporting.user.authentication.backup.codes.file.pattern",
                    RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat7En())), "_");
            GeneratedReport report = pdfHtmlReportWriter.write(fileName, ReportingConstants.OUTPUT_TYPE.PDF,
                    new ReportPdfHtmlSourceDataDto(context, TEMPLATE_USER_AUTHENTICATION_BACKUP_CODES));
            return new CreateUserAuthenticationBackupCodeReportResponse(report);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private @N String resolveRecipients(@N String recipientList) throws Exception {
        if (StringUtils.isNotBlank(recipientList)) {
            return recipientList;
        }
        String to = settingsService.getValue("system.email.job.report.recipient.list");
        return StringUtils.isNotBlank(to) ? to : settingsService.getValue("system.email.recipient.list");
    }

    private void deleteHtml(@N GeneratedReport report) {
        if (report == null) {
            return;
        }
        File html = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
        if (html != null && html.exists() && !html.delete()) {
            alerter.l7warn("service.reporting.cannot.delete.file", html.getAbsolutePath());
        }
    }
}
