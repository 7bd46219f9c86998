/*
 * Exposes system migration and maintenance operations as remoting API methods. Each method checks
 * its input, calls the injected MaintenanceService, maps service models into DTOs, and wraps
 * failures in MaintenanceManagementException. Export runs through estimate, create, download,
 * state polling and dismiss. Import uploads a bundle, checks whether it is encrypted, starts the
 * import without passing the file again, and is then polled and dismissed. A separate expert path
 * imports a database dump from a server folder once validateDumpPath has checked it.
 */
package com.company.product.services.util.maintenance.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.maintenance.MaintenanceManagement;
import com.company.product.api.services.maintenance.MaintenanceManagementException;
import com.company.product.api.services.maintenance.dto.CreateExportBundleCommand;
import com.company.product.api.services.maintenance.dto.EstimationDto;
import com.company.product.api.services.maintenance.dto.ExportStateDto;
import com.company.product.api.services.maintenance.dto.ImportStateDto;
import com.company.product.api.services.maintenance.dto.StartImportRequest;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MaintenanceManagement.class)
public class MaintenanceFacade implements MaintenanceManagement {
	
	/**
	 * Holds the export and import state that the state getters read back between calls.
	 */
	@Autowired
	private MaintenanceService maintenanceService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public ExportStateDto getExportState() {
		ExportState state = maintenanceService.getExportState();
		// The service state enum is converted by DtoHelperService into the DTO's own STATE enum;
		// the failure reason is copied unchanged.
		return new ExportStateDto()
				.setState(DtoHelperService.convertTo(ExportStateDto.STATE.class, state.getState()))
				.setFailureReason(state.getFailureReason());
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public ImportStateDto getImportState() {
		ImportState state = maintenanceService.getImportState();
		return new ImportStateDto()
				.setState(DtoHelperService.convertTo(ImportStateDto.STATE.class, state.getState()))
				.setFailureReason(state.getFailureReason())
				.setFailedTenants(state.getFailedTenants())
				.setTotalTenants(state.getTotalTenants())
				.setFileName(state.getExportBundle() == null ? null : state.getExportBundle().getName());
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public EstimationDto estimateExportSize() throws MaintenanceManagementException {
		try {
			EstimateExportBundleResponse response = maintenanceService.estimateExportBundle();
			return new EstimationDto()
					.setSize(response.getSize());
		}
		catch (Throwable t) {
			// Any Throwable, including unchecked errors from the service, reaches the remote
			// caller only as MaintenanceManagementException.
			throw new MaintenanceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public File createExportBundle(CreateExportBundleCommand request) throws MaintenanceManagementException {
		try {
			// Both checks run inside the try, so a null request or a null target is also reported
			// as MaintenanceManagementException.
			ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
			ValidationUtils.assertNotNull(request.getTarget(), "common.error.empty.value", "target");
			// No progress listener is passed to the service, so progress can only be read back
			// through getExportState.
			CreateExportBundleRequest serviceRequest = new CreateExportBundleRequest()
					.setAsync(request.isAsync())
					.setOnline(request.isOnline())
					.setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
					.setProgressListener(null)
					.setTarget(DtoHelperService.convertTo(CreateExportBundleRequest.TARGET.class, request.getTarget()))
					.setToEmail(request.getToEmail())
					.setProtectionPasswordId(request.getProtectionPasswordId());
			File file = maintenanceService.runExport(serviceRequest);

			// The service may produce a file for any target, but it is handed back only when the
			// target is FILE; for other targets such as email the caller gets null.
			return request.getTarget() == CreateExportBundleCommand.TARGET.FILE ? file : null;
		}
		catch(Throwable t) {
			throw new MaintenanceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public File downloadExportBundle() throws MaintenanceManagementException {
		try {
			return maintenanceService.getExportBundle();
		}
		catch (Throwable t) {
			throw new MaintenanceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public boolean checkAndUploadExportBundle(File file) throws MaintenanceManagementException {
		try {
			// The call metadata holds the client's file name for the uploaded temp file; without
			// it originalName stays null and is passed on as null.
			String originalName = CallContext.getCallMetadata().getFileOriginalName(file);
			if(originalName != null) {
				// The client-supplied name is rendered as a file name, with an empty string as the
				// second argument, before the service stores the bundle under it.
				originalName = RenderingUtils.renderFilename(originalName, "");
			}
			File targetFile = maintenanceService.attachToImport(file, originalName);
			// The encryption check runs on the attached copy, so the caller learns whether
			// startImport will need a protection password.
			return maintenanceService.isExportBundleEncrypted(targetFile);
		}
		catch (Throwable t) {
			// On any failure the uploaded temp file is deleted, so a rejected upload does not
			// remain on disk.
			FileUtils.deleteQuietly(file);
			throw new MaintenanceManagementException(t);
		}
	}

	  /** the max number of characters allowed in the import path */
	  private static final int MAX_DUMP_PATH_LENGTH = 4096;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured(value = { "PERMISSION_MANAGE_EXPERT_SETTINGS" })
	@Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
	public void importDatabaseFromDump(String path) throws MaintenanceManagementException {
	    // Validation runs outside the try, so its messages reach the caller directly instead of
	    // being wrapped a second time.
	    File rootFolder = validateDumpPath(path);
	    try {
	      maintenanceService.importDatabaseFromDump(rootFolder);
	    } catch (Throwable t) {
	      throw new MaintenanceManagementException(t);
	    }
	  }

	  /** validates the import path and returns the canonical root folder */
	  File validateDumpPath(String path) throws MaintenanceManagementException {
	    // Blank covers null, empty and whitespace-only input, so the checks below never see a null
	    // path.
	    if (StringUtils.isBlank(path)) {
	      throw new MaintenanceManagementException(
	          Lang.get("services.externaldatabase.import.path.blank"));
	    }
	    // Checking the length first bounds the character loop below to at most 4096 iterations.
	    if (path.length() > MAX_DUMP_PATH_LENGTH) {
	      throw new MaintenanceManagementException(
	          Lang.get("services.externaldatabase.import.path.invalid", path));
	    }
	    // For example, a tab (9) or a newline (10) rejects the path, while a space (32) is
	    // allowed.
	    for (int i = 0; i < path.length(); i++) {
	      char c = path.charAt(i);
	      // not allowed are all chars below 0x20 (space) and 0x7F (DEL)
	      if (c < 32 || c == 127) {
	        throw new MaintenanceManagementException(
	            Lang.get("services.externaldatabase.import.path.invalid", path));
	      }
	    }
	    // The ".." check is done on the raw string before canonicalisation, because
	    // canonicalisation would silently resolve the segment.
	    if (containsParentSegment(path)) {
	      throw new MaintenanceManagementException(
	          Lang.get("services.externaldatabase.import.path.traversal", path));
	    }
	    File canonical;
	    try {
	      // Canonicalising resolves relative paths against the working directory and removes "."
	      // segments, so the service gets one absolute form.
	      canonical = new File(path).getCanonicalFile();
	    } catch (IOException e) {
	      throw new MaintenanceManagementException(
	          Lang.get("services.externaldatabase.import.path.invalid", path), e);
	    }
	    // A path that does not exist, or that names a regular file, fails here because isDirectory
	    // is false in both cases.
	    if (!canonical.isDirectory()) {
	      throw new MaintenanceManagementException(
	          Lang.get("services.externaldatabase.import.path.invalid", path));
	    }
	    return canonical;
	  }

	  /** returns true when the path contains a ".." segment, treating backslashes as separators */
	  private static boolean containsParentSegment(String path) {
	    // Backslashes are mapped to slashes so that Windows-style input is split the same way;
	    // "a\..\b" becomes "a/../b" and is rejected.
	    String normalized = path.replace('\\', '/');
	    for (String segment : normalized.split("/")) {
	      // Only a whole segment counts: "a/../b" matches, while "a..b" or "..hidden" does not.
	      if ("..".equals(segment)) {
	        return true;
	      }
	    }
	    return false;
	  }

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public void startImport(StartImportRequest request) throws MaintenanceManagementException {
		try {
			// Guards the boxed flag, since unboxing a null value in the next call would otherwise
			// fail.
			ValidationUtils.assertNotNull(request.isResetCustomState(), "common.error.empty.value", "resetCustomState");
			// The import uses the bundle already attached by checkAndUploadExportBundle; the
			// password id may come from an earlier isMatchedPassword check.
			maintenanceService.startImport(true, request.isResetCustomState(), request.getProtectionPasswordId());
		}
		catch (Throwable t) {
			throw new MaintenanceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public void dismissExport() throws MaintenanceManagementException {
		try {
			maintenanceService.dismissExport();			
		} catch (MaintenanceServiceException e) {
			// Only MaintenanceServiceException is wrapped here; unchecked exceptions pass through
			// as they are.
			throw new MaintenanceManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public void dismissImport() throws MaintenanceManagementException {
		try {
			maintenanceService.dismissImport();
		} catch (MaintenanceServiceException e) {
			// As in dismissExport, only the service's checked exception is converted.
			throw new MaintenanceManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public void forgetAllPasswords() throws MaintenanceManagementException {
		try {
			// Unlike the other migration methods, this annotation does not set isTenantAllowed.
			maintenanceService.forgetAllPasswords();
		} catch (MaintenanceServiceException e) {
			throw new MaintenanceManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured(value = { "PERMISSION_MANAGE_SYSTEM_MIGRATION" })
	public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceManagementException {
		try {
			// The id selects a stored protection password to test against the attached bundle; a
			// null id is passed straight to the service.
			return maintenanceService.isMatchedPassword(protectionPasswordId);
		} catch (Throwable t) {
			throw new MaintenanceManagementException(t);
		}
	}
}
