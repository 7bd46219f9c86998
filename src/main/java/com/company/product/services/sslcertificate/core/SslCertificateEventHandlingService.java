package com.company.product.services.sslcertificate.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.operation.InstallQueueSslCertificateOperation;
import com.company.product.services.sslcertificate.core.operation.InstallSslCertificateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The SSL certificate event handling service. The name SslCertificateEventHandlingService because we are handling
 * the events, but execution is made by SslCertificateService
 */

@Service
public class SslCertificateEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private SslCertificateService sslCertificateService;
    @Autowired
    private InstallSslCertificateOperation installSslCertificateOperation;
    @SuppressWarnings("squid:S3305")
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @SuppressWarnings("squid:S3305")
    @Autowired
    private InstallQueueSslCertificateOperation installQueueSslCertificateOperation;

    /**
     * Init. Registers this instance as alerter listener.
     */
    @PostConstruct
    private void init() {
        // Runs once after injection, when the autowired alerter is set.
        alerter.addListenersForInstance(this);
    }

    /**
     * On the master tenant, finishes interrupted queue certificate restores and schedules the daily check of
     * expiring web UI certificates.
     *
     * @throws Exception the exception
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {

        // Child tenants return without doing anything, so the expiry check is queued only from the
        // master tenant.
        if (request.isMasterTenant()) { // prevent invocation of child tenants

            //finish restoring interrupted SSL certificates for queue first
            installQueueSslCertificateOperation.finishInterruptedQueueRestore();

            // The localized name is both the schedule name and the uniqueness key passed to
            // queueUnique.
            String nameCheckCertExpires = Lang.get("sslcertificate.task.check.certificate.expires");
            // Each call gets a fresh random UUID; the schedule repeats every 1 day.
            Schedule scheduleCheckCertExpires = Schedule
                    .createPeriodical(UUID.randomUUID(), nameCheckCertExpires, ScheduleConstants.EveryType.DAY, 1, null)
                    .beSilent();
            // The check runs under the master system account.
            taskExecutorService.queueUnique(nameCheckCertExpires, BasicAccountInfo.createMasterSystem(), scheduleCheckCertExpires,
                    (TaskClosure) input -> sslCertificateService.checkExpiredWebUiCertificates());
        }
    }

    /**
     * Creates Queue certificate
     * @param expireDays days until the certificate expires
     */
    private void createQueueSslCertificate(long expireDays) {
        // expireDays is only logged; it does not affect whether a certificate is generated.
        alerter.info(Lang.get("sslcertificate.day.certificate.expires", expireDays));

        // An unset setting defaults to SELF_SIGNED; a value that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        final CommonConstants.QUEUE_CERTIFICATE_TYPE queueSslCertType = CommonConstants.QUEUE_CERTIFICATE_TYPE
                .valueOf(settingsService.getStringValue("system.product.queue.certificate.type",
                        CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED.name()));
        // only SELF_SIGNED queue certificates are created automatically
        if (queueSslCertType == CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED) {
            // For any other type only the info alert above is raised.
            installQueueSslCertificateOperation.generateQueuedCertificate();
        }
    }
}
