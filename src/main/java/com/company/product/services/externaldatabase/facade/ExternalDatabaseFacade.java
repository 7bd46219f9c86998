/*
 * Exposes external database management as a remote API: each method turns a client DTO into a
 * service call object, hands it to ExternalDatabaseService and maps the result back to a DTO.
 * Database names are URL-encoded as UTF-8 on the way in and decoded for display on the way out.
 * Passwords make a round trip through a placeholder: getDatabaseSettings sends "$FAKE_PASSWORD$"
 * in place of a stored password, and testConnection, checkTargetDatabase and applyDatabaseSettings
 * put the stored password back when that placeholder returns for the stored host and port.
 * Failures are rethrown as ExternalDatabaseManagementException.
 */
package com.company.product.services.externaldatabase.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.externaldatabase.ExternalDatabaseManagement;
import com.company.product.api.services.externaldatabase.ExternalDatabaseManagementException;
import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseRequestDto;
import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseResponseDto;
import com.company.product.api.services.externaldatabase.dto.DatabaseSettingsDto;
import com.company.product.api.services.externaldatabase.dto.SwitchDatabaseStateDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionRequestDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionResultDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.utils.RememberMeUtils;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsRequest;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsResponse;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseResponse;
import com.company.product.services.externaldatabase.core.call.TestConnectionRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionResponse;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.model.ImportState;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and as the remoting implementation of ExternalDatabaseManagement,
 * so the per-method RemotingApiMethod, Secured and Licensed annotations decide which callers may
 * reach each method.
 */
@Service
@RemotingApiAction(ExternalDatabaseManagement.class)
public class ExternalDatabaseFacade implements ExternalDatabaseManagement {

    /**
     * Supplies the current settings, the switch state and all connection, check and apply work;
     * every method except logOutAllUser reads from it.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;
    /**
     * Used only by logOutAllUser to end every user session.
     */
    @Autowired
    private AuthenticationService authenticationService;
    /**
     * Read only by checkDatabaseConnection to learn whether an import is running.
     */
    @Autowired
    protected MaintenanceService maintenanceService;

    @RemotingApiMethod(disableBuffering = true, isMasterTenantAllowed = true)
    public boolean checkDatabaseConnection() {
        // While an import is RUNNING the method reports true without probing the database, so
        // callers do not treat the import period as a lost connection.
        if (ImportState.STATE.RUNNING.equals(maintenanceService.getImportState().getState())) {
            return true;
        }
        return this.externalDatabaseService.isDatabaseConnectionValid();
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public TestConnectionResultDto testConnection(TestConnectionRequestDto request) throws ExternalDatabaseManagementException {
        try {
            // URLEncoder uses form encoding, so a name such as "my db" reaches the service as
            // "my+db"; getDatabaseSettings reverses this for display.
            TestConnectionRequest serviceRequest = new TestConnectionRequest()
                .setDatabaseName(URLEncoder.encode(request.getDatabaseName(), StandardCharsets.UTF_8.name()))
                .setHost(request.getHost())
                .setPort(request.getPort())
                .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, request.getType()))
                .setUsername(request.getUsername())

            ;

            // the placeholder password means "keep the stored one" for the stored server
            DatabaseSettings settings = this.externalDatabaseService.getCurrentDatabaseSettings();
            // The submitted password is used unless it is the placeholder and host and port both
            // match the stored settings. Example: the placeholder sent with a different port is
            // passed on literally as the password.
            if (!"$FAKE_PASSWORD$".equals(request.getPassword())
                || !isStoredServer(settings, request.getHost(), request.getPort())) {
                serviceRequest.setPassword(request.getPassword());
            } else {
                serviceRequest.setPassword(settings.getPassword());
            }

            TestConnectionResponse response = this.externalDatabaseService.testConnection(serviceRequest);
            return toDto(response);
        } catch (Throwable t) {
            // Catching Throwable wraps every failure, runtime errors included, so the remote
            // client always receives this exception type.
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @RunAsMasterTenant
    public SwitchDatabaseStateDto getState() {
        // Runs as the master tenant (RunAsMasterTenant), so the switch state is read in that
        // context whatever tenant called.
        SwitchDatabaseState state = this.externalDatabaseService.getSwitchDatabaseState();
        return new SwitchDatabaseStateDto()
            .setType(DtoHelperService.convertTo(SwitchDatabaseStateDto.TYPE.class, state.getType()))
            .setState(DtoHelperService.convertTo(SwitchDatabaseStateDto.STATE.class, state.getState()))
            .setFailureReason(state.getFailureReason())
            .setProgress(state.getProgressListener() != null ? state.getProgressListener().getCurrentProgress() : 0);
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void logOutAllUser() throws ExternalDatabaseManagementException {
        try {
            SwitchDatabaseState state = this.externalDatabaseService.getSwitchDatabaseState();
            // Acts only while a SWITCH is RUNNING; in any other state the call does nothing and
            // returns normally.
            if (state.getType() == SwitchDatabaseState.TYPE.SWITCH &&
                state.getState() == SwitchDatabaseState.STATE.RUNNING) {
                this.authenticationService.logoutAllUserSessions();
                // The cookie is removed from the response of the current remote call, which is
                // cast to WrappedHttpResponse; a cast failure is wrapped below like any other
                // failure.
                RememberMeUtils.removeCookie((WrappedHttpResponse) CallContext.getCallMetadata().getResponse());
            }
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public CheckTargetDatabaseResponseDto checkTargetDatabase(CheckTargetDatabaseRequestDto call) throws ExternalDatabaseManagementException {
        try {
            // The submitted password is set first and replaced below only in the placeholder case,
            // which gives the same result as the if/else in testConnection.
            CheckTargetDatabaseRequest serviceRequest = new CheckTargetDatabaseRequest()
                .setDatabaseName(URLEncoder.encode(call.getDatabaseName(), StandardCharsets.UTF_8.name()))
                .setHost(call.getHost())
                .setPassword(call.getPassword())
                .setPort(call.getPort())
                .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, call.getType()))
                .setUsername(call.getUsername())
            ;

            // the placeholder password means "keep the stored one" for the stored server
            DatabaseSettings settings = this.externalDatabaseService.getCurrentDatabaseSettings();
            if ("$FAKE_PASSWORD$".equals(call.getPassword())
                && isStoredServer(settings, call.getHost(), call.getPort())) {
                serviceRequest.setPassword(settings.getPassword());
            }

            CheckTargetDatabaseResponse response = this.externalDatabaseService.checkTargetDatabase(serviceRequest);
            return toDto(response);
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public void applyDatabaseSettings(DatabaseSettingsDto dto) throws ExternalDatabaseManagementException {
        try {
            ApplyDatabaseSettingsRequest serviceRequest = new ApplyDatabaseSettingsRequest()
                .setDatabaseName(URLEncoder.encode(dto.getDatabaseName(), StandardCharsets.UTF_8.name()))
                .setHost(dto.getHost())
                .setPort(dto.getPort())
                .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, dto.getType()))
                .setUsername(dto.getUsername())
            ;
            // Same password rule as testConnection: the stored password is used only for the
            // placeholder on the stored host and port.
            DatabaseSettings settings = this.externalDatabaseService.getCurrentDatabaseSettings();
            if (!"$FAKE_PASSWORD$".equals(dto.getPassword())
                || !isStoredServer(settings, dto.getHost(), dto.getPort())) {
                serviceRequest.setPassword(dto.getPassword());
            } else {
                serviceRequest.setPassword(settings.getPassword());
            }
            // Type, host and username are compared by dereferencing the stored values, so a null
            // stored field throws and is wrapped; port and password are compared null-safely, and
            // both database names pass through canonicalizeDatabaseName before comparison.
            boolean noChanged = settings.getType().equals(serviceRequest.getType())
                && Objects.equals(
                ExternalDatabaseService.canonicalizeDatabaseName(settings.getDatabaseName()),
                ExternalDatabaseService.canonicalizeDatabaseName(serviceRequest.getDatabaseName()))
                && settings.getHost().equals(serviceRequest.getHost())
                && Objects.equals(settings.getPort(), serviceRequest.getPort())
                && settings.getUsername().equals(serviceRequest.getUsername())
                && Objects.equals(settings.getPassword(), serviceRequest.getPassword());
            // With no change there is no target check and no apply call.
            if (noChanged) {
                return;
            }

            // Built from the resolved request, so the check runs with the stored password when the
            // placeholder was sent.
            CheckTargetDatabaseRequest checkRequest = new CheckTargetDatabaseRequest()
                .setDatabaseName(serviceRequest.getDatabaseName())
                .setHost(serviceRequest.getHost())
                .setPassword(serviceRequest.getPassword())
                .setPort(serviceRequest.getPort())
                .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, serviceRequest.getType()))
                .setUsername(serviceRequest.getUsername());
            CheckTargetDatabaseResponse response = this.externalDatabaseService.checkTargetDatabase(checkRequest);
            // Decision: existing and non-empty with updateCredentials gives UPDATE; existing,
            // non-empty and incompatible throws; existing, non-empty and compatible gives SWITCH.
            // A missing or empty database gives MIGRATE. Example: existing but empty gives MIGRATE
            // with createDatabase false.
            if (response.isExisting() && !response.isEmpty()) {
                if (response.isUpdateCredentials()) {
                    serviceRequest.setAction(ApplyDatabaseSettingsRequest.ACTION.UPDATE);
                } else if (!response.isCompatible()) {
                    // The message names the database as the client sent it, not in its encoded
                    // form.
                    throw new ExternalDatabaseManagementException(Lang.get("services.externaldatabase.target.occupied", dto.getDatabaseName()));
                } else {
                    serviceRequest.setAction(ApplyDatabaseSettingsRequest.ACTION.SWITCH);
                }
            } else {
                serviceRequest.setAction(ApplyDatabaseSettingsRequest.ACTION.MIGRATE);
                // The database is created only when the check found none.
                serviceRequest.setCreateDatabase(!response.isExisting());
            }
            ApplyDatabaseSettingsResponse applyResponse = this.externalDatabaseService.applyDatabaseSettings(serviceRequest);
            // A null response counts as success; only an explicit unconnected response raises,
            // carrying the service's reason.
            if (applyResponse != null && !applyResponse.isConnected()) {
                throw new ExternalDatabaseManagementException(applyResponse.getReason());
            }
        } catch (ExternalDatabaseManagementException e) {
            // Rethrown as is so the occupied and not-connected exceptions keep their own messages
            // instead of being wrapped by the catch-all below.
            throw e;
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public DatabaseSettingsDto getDatabaseSettings() throws ExternalDatabaseManagementException {
        try {
            DatabaseSettings settings = this.externalDatabaseService.getCurrentDatabaseSettings();
            // The decoded name is written back into the settings object that the service returned,
            // and then that object is mapped.
            if (settings.getDatabaseName() != null) {
                settings.setDatabaseName(decodeDatabaseNameForDisplay(settings.getDatabaseName()));
            }
            return toDto(settings);
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    /**
     * Null settings never match; host and port are compared null-safely with equals, and both must
     * match for the placeholder to be replaced.
     */
    private boolean isStoredServer(DatabaseSettings settings, Object host, Object port) {
        return settings != null
            && Objects.equals(settings.getHost(), host)
            && Objects.equals(settings.getPort(), port);
    }

    /**
     * UTF-8 is always available, so the declared UnsupportedEncodingException comes only from the
     * name-based decode overload. A "+" decodes back to a space.
     */
    private String decodeDatabaseNameForDisplay(String databaseName) throws UnsupportedEncodingException {
        try {
            // A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException,
            // and the stored name is then shown unchanged.
            return URLDecoder.decode(databaseName, StandardCharsets.UTF_8.name());
        } catch (IllegalArgumentException e) {
            // not a valid encoded name, show it as stored
            return databaseName;
        }
    }

    private TestConnectionResultDto toDto(TestConnectionResponse response) {
        return new TestConnectionResultDto()
            .setOk(response.isOk())
            .setReason(response.getReason())
            .setProductVersion(response.getProductVersion());
    }

    private CheckTargetDatabaseResponseDto toDto(CheckTargetDatabaseResponse response) {
        return new CheckTargetDatabaseResponseDto()
            .setExisting(response.isExisting())
            .setEmpty(response.isEmpty())
            .setCompatible(response.isCompatible())
            .setUpdateCredentials(response.isUpdateCredentials())
            ;
    }

    /**
     * Converts the stored database type to the API enum and masks the password: a non-empty one
     * becomes the placeholder, while null or empty becomes null, so the real password is never
     * sent to the client.
     */
    private DatabaseSettingsDto toDto(DatabaseSettings info) {
        return new DatabaseSettingsDto()
            .setType(DtoHelperService.convertTo(ApiConstants.DATABASE_TYPE.class, info.getType()))
            .setDatabaseName(info.getDatabaseName())
            .setHost(info.getHost())
            .setPort(info.getPort())
            .setUsername(info.getUsername())
            .setPassword(!StringUtils.isEmpty(info.getPassword()) ? "$FAKE_PASSWORD$" : null)
            ;
    }

}
