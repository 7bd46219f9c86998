/*
 * Exposes the active direct connect operations as remoting API methods: preparing and fetching the
 * installer, reading the listener port and restarting the listener. Each method is gated by the
 * same permission and licensing property. Each delegates to the transporter service, the settings
 * service or the server socket service. Any failure raised inside a method's try block is rethrown
 * wrapped in ActiveDirectConnectException, so callers see a single exception type for those
 * failures.
 */
package com.company.product.services.directconnect.active.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.directconnect.active.ActiveDirectConnectException;
import com.company.product.api.services.directconnect.active.ActiveDirectConnectManagement;
import com.company.product.api.services.directconnect.active.dto.ActiveDirectConnectPayloadRequestDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.user.facade.UserFacadeSecurityCheckService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.utils.ValidationUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ActiveDirectConnectManagement.class)
public class ActiveDirectConnectFacade implements ActiveDirectConnectManagement {
    @Autowired private TransporterService transporterService;
    @Autowired private ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;
    @Autowired private UserFacadeSecurityCheckService userFacadeSecurityCheckService;
    
    /**
     * Bounds handed to ValidationUtils.assertInRange for the Director hostname or IP value in
     * prepareDownload.
     */
    public static final int MIN_HOSTNAME_IP_LENGTH = 2;
    public static final int MAX_HOSTNAME_IP_LENGTH = 253;

    /**
     * Labels substituted into the validation error messages, so the message names the field that
     * failed.
     */
    public static final String PARAM_DIRECTOR_HOSTNAME_OR_IP = "Director hostname or IP";
    public static final String PARAM_DIRECTOR_PORT = "Director port";
        
    /**
     * Checks the request and the user it names, then copies the request fields plus the OS flag
     * onto a transporter call, whose String result is returned as is.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public String prepareDownload(ActiveDirectConnectPayloadRequestDto requestDto, boolean isWindowsOs) throws ActiveDirectConnectException {
        // These checks sit before the try block. A null request, and a failed scope or tenant
        // check below, therefore propagate unwrapped rather than as ActiveDirectConnectException.
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", new Object[] { "requestDto" });

        // The user id carried in the request must be in the caller's scope and belong to the
        // current tenant. Both checks run before any field is validated.
        userFacadeSecurityCheckService.assertInScope(requestDto.getUserId());
        userFacadeSecurityCheckService.assertInTenant(requestDto.getUserId(), MultitenancyInfoService.getTenantIdentifier());

        try {
            ValidationUtils.assertInRange(requestDto.getIpAddress(), MIN_HOSTNAME_IP_LENGTH, MAX_HOSTNAME_IP_LENGTH, "common.error.not.in.valid.range", new Object[] { PARAM_DIRECTOR_HOSTNAME_OR_IP });
            // A port outside 1 to 65535, such as 0 or 70000, fails here and is wrapped by the
            // catch below.
            ValidationUtils.assertInRange(requestDto.getPort(), 1, 65535, "common.error.valid.number.range", new Object[] { PARAM_DIRECTOR_PORT });

            // Each DTO field is copied one to one; only the Windows flag comes from the method
            // argument instead of the DTO.
            final PrepareActiveDirectConnectInstallerForDownloadRequest request =
                    new PrepareActiveDirectConnectInstallerForDownloadRequest()
                    .setEnable(requestDto.getEnable())
                    .setIpAddress(requestDto.getIpAddress())
                    .setPort(requestDto.getPort())
                    .setWindowsOs(isWindowsOs)
                    .setActiveDcAppPassword(requestDto.getActiveDcAppPassword())
                    .setUserId(requestDto.getUserId());

            return transporterService.prepareActiveDirectConnectInstallerForDownload(request);
        } catch (Throwable t) {
            throw new ActiveDirectConnectException(t);
        }
    }    
    
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public Integer getListeningPort() throws ActiveDirectConnectException {
        try {
            // The setting lookup runs inside runAsMaster, so it is made under the master context
            // rather than the caller's.
            final String port = new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T)settingsService.getValue("system.active.direct.connect.listening.port");
                }
            }.runAsMaster();

            // A missing setting yields null and a value of "8443" yields 8443. A non-numeric value
            // makes Integer.valueOf throw NumberFormatException, which the catch wraps.
            return (port != null) ? Integer.valueOf(port) : null;
        } catch (Throwable t) {
            throw new ActiveDirectConnectException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, killFile = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public File download(String installerFilePath) throws ActiveDirectConnectException {
        try {
            // The path goes straight to the transporter service with no checks here; any error
            // while resolving it is wrapped.
            return transporterService.getActiveDirectConnectInstaller(installerFilePath);
        } catch (Throwable t) {
            throw new ActiveDirectConnectException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public void restart() throws ActiveDirectConnectException {
        try {
            // Stops and restarts the whole listener, tagging both steps MANUAL in its log
            // messages. Unlike the other methods, tenants may not call it (isTenantAllowed =
            // false).
            activeDirectConnectServerSocketService.restartServer(ActiveDirectConnectServerSocketService.STOP_REASON.MANUAL,
                    ActiveDirectConnectServerSocketService.START_REASON.MANUAL);
        } catch (Throwable t) {
            throw new ActiveDirectConnectException(t);
        }    
    }
}
