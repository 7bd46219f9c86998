/*
 * Exposes SSL certificate management as remotely callable, permission-checked operations, and
 * hands each one to the certificate service, the direct-connect service or the settings store.
 * Certificate reads go through toDto, which adds the days left until expiry and the current server
 * time. Install requests arrive as an uploaded file array that is unpacked by position. Install
 * and queue-install progress are read as states the caller can later dismiss. The queue
 * certificate type is kept in a named setting that one method writes and another reads. Most
 * failures are wrapped in SSLCertificateManagementException. Setting writes become
 * IllegalStateException, and the state and dismiss calls let exceptions pass through unwrapped.
 */
package com.company.product.services.sslcertificate.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.sslcertificate.SSLCertificateManagement;
import com.company.product.api.services.sslcertificate.SSLCertificateManagementException;
import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.call.GetWebUiSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallWebUiSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.thymeleaf.util.StringUtils;

@Service
@RemotingApiAction(SSLCertificateManagement.class)
public class SSLCertificateFacade implements SSLCertificateManagement {

    @Autowired
    private SslCertificateService sslCertificateService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Holds the queue certificate type setting, which updateQueueCertificateType writes and
     * getQueueCertificateType reads under the same key.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Used only to check whether installing a new certificate is currently allowed.
     */
    @Autowired
    private ActiveDirectConnectService activeDirectConnectService;

	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION")
	public SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException {
		// Throwable is caught, so errors as well as exceptions reach the caller wrapped in
		// SSLCertificateManagementException.
		try {
			GetWebUiSslCertificateResponse response = sslCertificateService.getCurrentWebUiSslCertificate();
			return toDto(response);
		}
		catch (Throwable t) {
			throw new SSLCertificateManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    /**
     * @return can return null as valid response
     */
	public SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException {
		try {
			GetWebUiSslCertificateResponse response = sslCertificateService.getCurrentWebUiSslIntermediateCertificate();
			// A null response is returned directly rather than passed to toDto, which would
			// dereference getNotAfter on it.
			if (response == null){
			    return null;
            }
			return toDto(response);
		}
		catch (Throwable t) {
			throw new SSLCertificateManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
	public void installNewCertificate(@N String privateKeyPassword, File[] files, @N String queueCertificateType) throws SSLCertificateManagementException {
		// Files are positional: index 0 is the private key, index 1 the certificate, and the
		// optional index 2 the intermediate certificate. Entries past index 2 are not passed to
		// the request but are still deleted on failure.
		if (files == null || files.length < 2) {
			throw new IllegalArgumentException("At least private key and certificate files must be uploaded");
		}
		try {
			File privateKeyFile = files[0];
			File certificateFile = files[1];
			File intermediateFile = files.length > 2 ? files[2] : null;
			// A null type is passed on as null. An unknown name makes valueOf throw
			// IllegalArgumentException inside the try, so the uploaded files are deleted and the
			// error is wrapped.
			CommonConstants.QUEUE_CERTIFICATE_TYPE type = queueCertificateType == null ? null : CommonConstants.QUEUE_CERTIFICATE_TYPE.valueOf(queueCertificateType);
			sslCertificateService.installWebUiSslCertificate(new InstallWebUiSslCertificateRequest(
					type, privateKeyFile, certificateFile, intermediateFile, StringUtils.trim(privateKeyPassword)));
		}
		catch(Exception e) {
			// On any failure every uploaded file is removed with deleteQuietly, which does not
			// throw. This method deletes nothing after a successful install.
			for (File file : files) {
				FileUtils.deleteQuietly(file);
			}
			throw new SSLCertificateManagementException(e);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
	public OperationCheckResponseDto canInstallNewCertificate() throws SSLCertificateManagementException {
		try {
			OperationCheckResponse response = activeDirectConnectService.canInstallNewCertificate();
			// Blocking items and the owning job are copied into the DTO, which tells the caller
			// what prevents an install.
			return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
		} catch (Exception e) {
			throw new SSLCertificateManagementException(e);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
	public void dismissState() throws SSLCertificateManagementException {
		// No try block here, so any exception from the service reaches the caller unwrapped.
		sslCertificateService.dismissState();
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
	public InstallStateDto getInstallState() {
		InstallState state = sslCertificateService.getInstallState();
		// The service state enum is mapped to the DTO enum by convertTo, and the failure reason is
		// copied as is.
		return new InstallStateDto()
				.setState(DtoHelperService.convertTo(InstallStateDto.STATE.class, state.getState()))
				.setFailureReason(state.getFailureReason());
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
	public void updateQueueCertificateType(String type) {
		try {
			// String.valueOf turns a null type into the four-character text "null", which is
			// stored as the setting value.
			settingsService.setValue("system.product.queue.certificate.type", String.valueOf(type));
		} catch (SettingServiceException e) {
			// Setting failures are passed on to the caller as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

    private SSLCertificateDto toDto(GetWebUiSslCertificateResponse response) {
        //including current day
	    long expireDays =  DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), response.getNotAfter().getMillis()) + 1;
	    // A missing queue certificate type is reported as SELF_SIGNED, so the DTO always carries a
	    // type string.
	    return new SSLCertificateDto()
            .setIssuedBy(response.getIssuedBy())
            .setIssuedTo(response.getIssuedTo())
            .setSerialNumber(response.getSerialNumber())
            .setNotBefore(response.getNotBefore())
            .setNotAfter(response.getNotAfter())
	        .setExpireDays(expireDays)
            .setServerTime(DatetimeUtils.getCurrentDatetime())
            .setFingerprint(response.getFingerprint())
			.setQueueCertificateType(response.getQueueCertificateType() != null ? response.getQueueCertificateType().toString() : CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED.toString())
	        ;
    }

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
	public InstallStateDto getInstallQueueState() {
		// Same mapping as getInstallState, but reads the state of the queue certificate install.
		InstallState state = sslCertificateService.getInstallQueueState();
		return new InstallStateDto()
				.setState(DtoHelperService.convertTo(InstallStateDto.STATE.class, state.getState()))
				.setFailureReason(state.getFailureReason());
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
	public void dismissQueueState() throws SSLCertificateManagementException {
		// Exceptions from the service pass through unwrapped, as in dismissState.
		sslCertificateService.dismissQueueState();
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION")
	public SSLCertificateDto getQueueCertificateInfo() throws SSLCertificateManagementException {
		try {
			GetWebUiSslCertificateResponse response = sslCertificateService.getQueueSslCertificate();
			// Null means no queue certificate is present, and it is returned without calling
			// toDto.
			return response != null ? toDto(response) : null;
		}
		catch (Throwable t) {
			throw new SSLCertificateManagementException(t);
		}
	}

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION")
    public String getQueueCertificateType() throws SSLCertificateManagementException {
		try {
			// Returns the raw setting text, which can be "null" if updateQueueCertificateType was
			// given null.
			return settingsService.getValue("system.product.queue.certificate.type");
		}
		catch (Throwable t) {
			throw new SSLCertificateManagementException(t);
		}
	}
}
