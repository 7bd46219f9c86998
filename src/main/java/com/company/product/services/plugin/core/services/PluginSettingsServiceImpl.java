/*
 * Adapts the plugin-facing SettingsService to the core settings service and returns typed
 * configuration values for timeouts, transporter trust and job behaviour. Each getter reads one
 * setting key inside runAsService.runAsNoException. Certificate-trust and preshared-key lookups
 * run as the master system account; the other lookups run as the account given to the constructor.
 * When certificate validation is ignored, the three trust getters return true without reading
 * settings.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;

public class PluginSettingsServiceImpl implements SettingsService {
    
    /**
     * Fully qualified because its simple name clashes with the plugin SettingsService interface
     * this class implements.
     */
    private com.company.product.services.settings.core.SettingsService settingsService;
    private RunAsService runAsService;
    private AccountInfo accountInfo;
    /**
     * When true, overrides the stored trust settings for expired, not-yet-valid and all
     * transporter certificates.
     */
    private boolean isIgnoredCertificateValidation;

    public PluginSettingsServiceImpl(com.company.product.services.settings.core.SettingsService settingsService,
                                     RunAsService runAsService,
                                     AccountInfo accountInfo,
                                     boolean isIgnoredCertificateValidation) {
        this.settingsService = settingsService;
        this.runAsService = runAsService;
        this.accountInfo = accountInfo;
        this.isIgnoredCertificateValidation = isIgnoredCertificateValidation;
    }

    public Integer getInitEndpointTimeout() {
        // A one-element array lets the lambda assign a result, because a lambda cannot assign a
        // captured local variable. If the lambda never assigns it, the method returns null.
        Integer[] result = new Integer[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.repository.refresh.timeout.seconds"), accountInfo);
        return result[0];
    }   
    
    public boolean isPresharedKeyEnabled() {
        // Starts at false, so false is returned if the lambda does not assign a value.
        Boolean[] result = {false};
        // Runs as the master system account rather than accountInfo, so the value does not depend
        // on the caller's account.
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.enforce.usage.of.preshared.key", false), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    public boolean isTrustExpiredSelfSignedCertEnabled() {
        // Skips the settings lookup entirely when validation is ignored.
        if (isIgnoredCertificateValidation) {
            return true;
        }

        Boolean[] result = {false};
        // The setting's own default is true, so without a stored value expired certificates are
        // trusted.
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.trust.certificate.expired", true), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    public boolean isTrustNotYetValidSelfSignedCertEnabled() {
        if (isIgnoredCertificateValidation) {
            return true;
        }

        Boolean[] result = {false};
        // The default is true here as well, which trusts certificates that are not yet valid
        // unless a stored value says otherwise.
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.trust.certificate.not.yet.valid", true), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    public boolean isAcceptAllTransporterCertificate() {
        if (isIgnoredCertificateValidation) {
            return true;
        }

        Boolean[] result = {false};
        // Unlike the two date checks, this one defaults to false.
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.accept.all.transporter.certificate", false), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    public boolean isForceNormalSnapshotOnQuiescedFailure() {
        Boolean[] result = {false};
        // Runs as accountInfo with a default of false; the initial false also applies if no value
        // is assigned.
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.job.force.normal.snapshot.on.quiesced.failure", false), accountInfo);
        return result[0];
    }

    public int getTransporterMinConnectTimeout() {
        // A primitive int array starts at 0, so 0 is returned if the lambda does not assign a
        // value.
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.min.connect.timeout.seconds"), accountInfo);
        return result[0];
    }

    public int getTransporterMinWriteTimeout() {
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.min.write.timeout.seconds"), accountInfo);
        return result[0];
    }

    public int getTransporterMinIdleTimeout() {
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.min.idle.timeout.seconds"), accountInfo);
        return result[0];
    }

    public int getTransporterStallTimeout() {
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.stall.timeout.seconds"), accountInfo);
        return result[0];
    }

    public int getTransporterBackupReadResendCount() {
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.backup.read.resend.count"), accountInfo);
        return result[0];
    }

    public int getTapeReadObjectMaxExecTimeout() {
        int[] result = new int[1];
        // The default is 24 * 60 * 60 = 86400, used when the key has no stored value.
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.tape.read.object.max.exec.timeout", 24 * 60 * 60), accountInfo);
        return result[0];
    }

    public Integer getVmwareApiTaskTimeOut() {
        // No default is passed, and the Integer result is returned as is, so callers must handle
        // null.
        Integer[] result = new Integer[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.vmware.api.task.client.timeout"), accountInfo);
        return result[0];
    }

    public Integer getProxmoxFsfreezeApiTimeOut() {
        Integer[] result = new Integer[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.proxmox.fsfreeze.api.timeout"), accountInfo);
        return result[0];
    }

    public Integer getProxmoxSnapshotReplyTimeOut() {
        Integer[] result = new Integer[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.proxmox.snapshot.reply.timeout"), accountInfo);
        return result[0];
    }
}
