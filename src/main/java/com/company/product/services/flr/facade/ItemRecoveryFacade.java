/*
 * Opens item-recovery sessions on a backup or VM source and, over remote calls, lets a client
 * poll, list, search, inspect, download, forward and export the items inside them. Each public
 * method checks its arguments with the validation helpers, maps API enums and DTOs onto core
 * request objects, and hands the work to ItemRecoveryService. Every later call is keyed by the
 * session UUID that session creation returns. Long-running work is tracked by operation ids, read
 * with getOperationStatus or getListResult and released with remove. Client paths are rewritten
 * through the session's FilesystemObjectNameResolver before they reach the service, and most
 * failures inside a try block come back as ItemRecoveryManagementException.
 */
package com.company.product.services.flr.facade;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;
import static com.company.product.utils.ValidationUtils.assertNotEmpty;
import static com.company.product.utils.ValidationUtils.assertNotNull;
import static com.company.product.utils.ValidationUtils.assertValidId;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.RECOVERY_LIST_FILTER;
import com.company.product.api.constants.ApiConstants.RECOVERY_LIST_MODE;
import com.company.product.api.constants.ApiConstants.RECOVERY_OPERATION_STATE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.services.recovery.ItemRecoveryManagement;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CheckPathsRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.DownloadRequest.ENCODING;
import com.company.product.api.services.recovery.call.FileExportRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.constants.ResourceConstants.TYPE;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants.APP_TYPE;
import com.company.product.services.flr.FlrConstants.LIST_FILTER;
import com.company.product.services.flr.FlrConstants.LIST_MODE;
import com.company.product.services.flr.FlrConstants.RECOVERY_VIEW_TYPE;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemExportRequest.LOCATION;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "itemRecoveryFacade" and exposed as the remoting action for
 * ItemRecoveryManagement. Each method carries its own permission and licence annotations. The
 * class keeps no per-request state of its own, so all session state lives behind
 * ItemRecoveryService.
 */
@Service("itemRecoveryFacade")
@RemotingApiAction(ItemRecoveryManagement.class)
public class ItemRecoveryFacade implements ItemRecoveryManagement {

	/**
	 * Backend that every public method delegates to. It owns sessions, operations and name
	 * resolvers, looked up by session UUID.
	 */
	@Autowired
	private ItemRecoveryService itemRecoveryService;

	/**
	 * Builds the item and extended-info DTOs, both directly and through the FlrUtils list
	 * wrappers.
	 */
	@Autowired
	private ItemDtoFactory itemDtoFactory;

	/**
	 * Used only as an argument passed into FlrUtils.wrapListResult.
	 */
	@Autowired
	private ItemRecoveryResolverService itemRecoveryResolverService;

	/**
	 * Reports errors that must not interrupt the caller; in this class that is only a failed
	 * operation removal in list.
	 */
	@Autowired
	@Qualifier("AlerterFlr")
	private Alerter alerter;

	// region service calls

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", })
	@Licensed(property = PROPERTY.RECOVERY_CAN_FLR, value = true)
	public List<SessionInfoDto> listSessions() throws ItemRecoveryManagementException {

		// The service returns internal SessionInfo objects, and each one is turned into an API DTO
		// through toDto.
		List<SessionInfo> sessionInfoList = itemRecoveryService.listSessions();
		return sessionInfoList.stream().map(this::toDto).collect(Collectors.toList());
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", })
	@Licensed(property = PROPERTY.RECOVERY_CAN_FLR, value = true)
	public FlrCreateResultDto createFlrSession(
			CreateRequestDto request) throws ItemRecoveryManagementException {
		// The false flag opens a file-level session. createOlrSession is the same path with true,
		// so both share the validation and source-type check.
		return createSession(request, false);
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
			"PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY" })
	@Licensed(property = { PROPERTY.RECOVERY_CAN_OLR, PROPERTY.OFFICE365_RECOVERY_CAN_OLR }, value = { true, true })
	public FlrCreateResultDto createOlrSession(
			CreateRequestDto request) throws ItemRecoveryManagementException {

		// The true flag is passed through as setOlrSupport on the OpenRequest; everything else
		// matches createFlrSession.
		return createSession(request, true);
	}

	/**
	 * Shared body of both session-creation calls. The validation and the source-type check run
	 * before the try block, so their exceptions, including FeatureNotSupportedException, reach the
	 * caller unwrapped. Only failures from building the request or from the service are wrapped.
	 */
	private FlrCreateResultDto createSession(CreateRequestDto request,
			boolean olrSupport) throws ItemRecoveryManagementException {
		// The request, its hypervisor type and its resource type must be non-null, and both ids
		// must pass assertValidId. Otherwise the call stops before any inventory lookup.
		assertNotNull(request, "common.error.empty.value", "request");
		assertNotNull(request.getHvType(), "common.error.empty.value", "request.hvType");
		assertNotNull(request.getType(), "common.error.empty.value", "request.type");
		assertValidId(request.getId(), "common.error.valid.id", "request.id");
		assertValidId(request.getSpId(), "common.error.valid.id", "request.spId");

		// The API type is mapped onto the internal TYPE enum and combined with the id into an
		// inventory vid. That vid is then classified by InventoryTypeService.
		TYPE targetType = convertTo(TYPE.class, request.getType());
		String targetVid = InventoryTypeService.toVid(targetType, request.getId());
		// Only backup and VM vids are accepted; any other resource type is rejected as
		// unsupported.
		if (!InventoryTypeService.isBackup(targetVid) && !InventoryTypeService.isVm(targetVid)) {
			throw new FeatureNotSupportedException("unsupported source type");
		}

		// appScan is set only when the request holds Boolean TRUE, so a null flag means no scan. A
		// null originalDriveUuids array stays null instead of becoming an empty list. The user
		// session id comes from the current authentication context, not from the request.
		try {
			OpenRequest openRequest = new OpenRequest()
					.setHvType(convertTo(HvType.class, request.getHvType()))
					.setUserSessionId(AuthenticationInfoService.getUserSessionId())
					.setType(targetType)
					.setId(request.getId())
					.setSpId(request.getSpId())
					.setOlrSupport(olrSupport)
					.setAppScan(TRUE.equals(request.getAppScan()))
					.setApplicationType(convertTo(APP_TYPE.class, request.getAppType()))
					.setProxyTransporterVid(request.getProxyTransporterVid())
					.setOriginalDriveUuids(request.getOriginalDriveUuids() == null ?
							null : Arrays.asList(request.getOriginalDriveUuids()))
					.setSavepointEncryptionPasswordId(request.getSpEncryptionPasswordId())
					;
			// The response carries the new session UUID and the id of the operation that opens it.
			// The client needs both to poll progress with getOperationStatus.
			OpenResponse result = itemRecoveryService.createSession(openRequest);
			return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
		} catch (Throwable t) {
			// Wraps every Throwable, Errors included, so remote callers see a single exception
			// type.
			throw new ItemRecoveryManagementException(t);
		}
	}

	/**
	 * Passes straight through to the service, with no argument checks and no exception wrapping.
	 * Buffering is disabled for this remoting method.
	 */
	@Override
	@RemotingApiMethod(disableBuffering = true)
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY" })
	public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
		return itemRecoveryService.getState(sessionUuid);
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
	public OperationStatusDto getOperationStatus(String sessionUuid,
			String operationId) throws ItemRecoveryManagementException {
		// Both ids must be non-empty; they identify one operation inside one session.
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
		assertNotEmpty(operationId, "common.error.empty.value", "operationId");

		try {
			OperationStatus status = itemRecoveryService.getOperationState(sessionUuid, operationId);
			// An unknown operation gives a null status, and null is returned to the client as is
			// instead of an error.
			if (status == null)
				return null;
			// Copies the operation fields into the API DTO and maps the internal state onto
			// RECOVERY_OPERATION_STATE.
			return new OperationStatusDto()
					.setId(status.getOperationId())
					.setState(convertTo(RECOVERY_OPERATION_STATE.class, status.getState()))
					.setReason(status.getReason())
					.setProgress(status.getProgress())
					.setFound(status.getFound());
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid,
			String operationId, ApiConstants.RECOVERY_VIEW_TYPE viewType) throws ItemRecoveryManagementException {
		// Reads the result of an operation that was started earlier, such as a search or a list;
		// this method does not remove the operation afterwards.
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
		assertNotEmpty(operationId, "common.error.empty.value", "operationId");

		try {
			// The result and the resolver are both fetched per session, so names in the returned
			// items can be mapped back into the client's view.
			FlrSessionListResult result = itemRecoveryService.getListResult(sessionUuid, operationId);
			FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
			// Search results use the search wrapper. A plain listing is cut to its first 4000
			// entries with the NORMAL filter, and full paths are added only when the listed path
			// is the root "/".
			return result.isSearch()
					? wrapSearchListResult(result, resolver, convertTo(RECOVERY_VIEW_TYPE.class, viewType))
					: wrapListResult(result, 0, 4000, LIST_FILTER.NORMAL,
							"/".equals(result.getPath()), resolver, convertTo(RECOVERY_VIEW_TYPE.class, viewType));
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	/**
	 * Thin adapter that fixes the factory and the FlrFsObject item class for
	 * FlrUtils.wrapSearchListResult.
	 */
	private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result,
			FilesystemObjectNameResolver resolver, RECOVERY_VIEW_TYPE viewType) {
		return FlrUtils.wrapSearchListResult(result, itemDtoFactory, FlrFsObject.class, resolver, viewType);
	}


	/**
	 * Thin adapter around FlrUtils.wrapListResult. start and limit select the slice to wrap, and
	 * addFullPath asks for full item paths. The null argument is passed as shown.
	 */
	private FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit,
			LIST_FILTER listFilter, boolean addFullPath, FilesystemObjectNameResolver resolver, RECOVERY_VIEW_TYPE viewType) {
		return FlrUtils.wrapListResult(result, start, limit, listFilter, addFullPath, resolver, itemDtoFactory,
				itemRecoveryResolverService, null, viewType);
	}

	@Override
	@RemotingApiMethod(disableBuffering = true)
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public FlrListDto<RecoverableItemDto> list(String sessionUuid,@N String path, RECOVERY_LIST_FILTER listFilter,
			RECOVERY_LIST_MODE listMode, @N Integer start, @N Integer limit,
			ApiConstants.RECOVERY_VIEW_TYPE viewType) throws ItemRecoveryManagementException {
		// Runs a whole listing in one call: it starts a list operation, reads its result, removes
		// the operation and wraps the slice.
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
		try {
			// The client path is translated for the chosen view through the session's resolver. A
			// null or empty result means the root, so "/" is listed.
			FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
			path = RtsUtils.convertPath(path, resolver, false, convertTo(RECOVERY_VIEW_TYPE.class, viewType));
			path = (path == null || path.isEmpty()) ? "/" : path;
			String operationId = null;

			LIST_FILTER targetListFilter = convertTo(LIST_FILTER.class, listFilter);
			LIST_MODE targetListMode = convertTo(LIST_MODE.class, listMode);

			FlrSessionListResult result;

			try {
				// start and limit go to the service as given, even when they are null; the
				// defaults apply only when the result is wrapped below.
				ListPathRequest request = new ListPathRequest()
						.setUuid(sessionUuid)
						.setPath(path)
						.setListMode(targetListMode)
						.setListFilter(targetListFilter)
						.setStart(start)
						.setLimit(limit)
						.setViewType(convertTo(RECOVERY_VIEW_TYPE.class, viewType));

				// The service returns an operation id, and the result is read from it at once;
				// this call works synchronously from the client's side.
				operationId = itemRecoveryService.list(request);

				result = itemRecoveryService.getListResult(sessionUuid, operationId);
			} finally {
				// The finally block removes the temporary operation whether reading succeeded or
				// not. If list itself threw, operationId is still null and nothing is removed.
				if (operationId != null)
					try {
						// A failure while removing is only sent to the alerter. That way it can
						// neither hide the original exception nor spoil a good result.
						itemRecoveryService.removeOperation(sessionUuid, operationId);
					} catch (Throwable t) {
						alerter.error(t);
					}
			}

			// Null paging arguments fall back to start 0 and limit 4000; for example, start=null,
			// limit=50 wraps entries 0 to 50. Full paths are added only for the root listing.
			return wrapListResult(result, isNull(start) ? 0 : start, isNull(limit) ? 4000 : limit,
					targetListFilter, "/".equals(path), resolver, convertTo(RECOVERY_VIEW_TYPE.class, viewType));

		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public String getExtendedInfo(String sessionUuid,
			String path) throws ItemRecoveryManagementException {
		// Both the session and a non-empty path are required before the path is converted.
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
		assertNotEmpty(path, "common.error.empty.value", "path");

		try {
			FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
			// The conversion runs with a null view type. A conversion that yields null or an empty
			// string falls back to the root "/".
			path= RtsUtils.convertPath(path, resolver, false, null);
			path = (path == null || path.isEmpty()) ? "/" : path;
			// Returns the service's string as is; getExtendedInfoResult reads the outcome by
			// operation id.
			return itemRecoveryService.getExtendedInfo(sessionUuid, path);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid,
			String operationId) throws ItemRecoveryManagementException {
		// Reads the finished result of an extended-info operation by its id.
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
		assertNotEmpty(operationId, "common.error.empty.value", "operationId");

		try {
			Result result = itemRecoveryService.getOperationResult(sessionUuid, operationId);
			// A missing result and a result of any type other than OlrCollectExtendedInfoResult
			// are both rejected with a localized message. Because these throws sit inside the try
			// block, the catch below wraps them once more.
			if (result == null)
				throw new ItemRecoveryManagementException(Lang.get("services.olr.empty.operation.result"));
			if (!(result instanceof OlrCollectExtendedInfoResult))
				throw new ItemRecoveryManagementException(Lang.get("services.olr.wrong.operation.result.type"));
			// The cast is safe here because of the instanceof check just above; the factory turns
			// the raw info into the API DTO.
			OlrExtendedInfoDto infoDto = itemDtoFactory.createExtendedInfo(((OlrCollectExtendedInfoResult)result).getInfo());
			return new OlrGetExtendedInfoResultDto(infoDto);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public String search(SearchRequest request) throws ItemRecoveryManagementException {
		// The request, its session UUID and its filter are required; the path itself may be
		// anything convertPath accepts.
		assertNotNull(request, "common.error.empty.value", "request");
		assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");
		assertNotNull(request.getFilter(), "common.error.empty.value", "filter");

		try {
			FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
			// The search root is converted for the requested view, using the same resolver rules
			// as list.
			String path= RtsUtils.convertPath(request.getPath(), resolver, false,
					convertTo(RECOVERY_VIEW_TYPE.class, request.getViewType()));
			TypedDataFilter filter = request.getFilter();
			// The result count is clamped in place on the caller's filter object. For example, 0
			// or -5 becomes 100, 250 becomes 100, and 50 stays 50.
			if (filter.getCount() <= 0 || filter.getCount() > 100) {
				filter.setCount(100);
			}
			// The service returns a string for the started search, which the client later uses
			// with getListResult.
			return itemRecoveryService.search(request.getSessionUuid(), path, filter);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public void remove(String sessionUuid,
			String operationId) throws ItemRecoveryManagementException {
		// Releases one operation of a session; clients call it for operations whose results they
		// have read.
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
		assertNotEmpty(operationId, "common.error.empty.value", "operationId");

		try {
			itemRecoveryService.removeOperation(sessionUuid, operationId);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public String forward(ForwardRequest request) throws ItemRecoveryManagementException {
		// A recipient, a subject, at least one name and at least one path are required; cc and
		// body are optional.
		assertNotNull(request, "common.error.empty.value", "request");
		assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
		assertNotEmpty(request.getTo(), "common.error.empty.value", "request.to");
		assertNotEmpty(request.getSubject(), "common.error.empty.value", "request.subject");
		assertNotEmpty(request.getNames(), "common.error.empty.value", "request.names");
		assertNotEmpty(request.getPaths(), "common.error.empty.value", "request.paths");

		try {
			// Every requested path is converted for the request's view. The unconverted paths are
			// still sent later as origin paths.
			FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
			List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
			for (String path : request.getPaths())
				convertedPaths.add(RtsUtils.convertPath(path, resolver, false,
						convertTo(RECOVERY_VIEW_TYPE.class, request.getViewType())));

			String resultingFilename = null;
			// The client's UTC offset in milliseconds becomes a fixed-offset zone; for example,
			// 3600000 gives UTC+01:00.
			DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
			// Only a packed forward gets a generated file name. It comes from the localized
			// file-name template filled with the current time in the client's zone and passed
			// through renderFilename with "-". Otherwise the name stays null.
			if (request.isPack()) {
				DateTime nowTz = new DateTime().withZone(clientZone);
				String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone),
						LocaleUtils.getTimestampFormat12());
				resultingFilename = RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
			}
			// A missing encoding falls back to ENCODING.DEFAULT, which is then mapped onto the
			// core download encoding enum.
			ENCODING encoding = request.getEncoding() != null ? request.getEncoding() : ENCODING.DEFAULT;
			// The forward runs asynchronously; the cast narrows the chained setter result back to
			// ItemForwardRequest.
			ItemForwardRequest forwardRequest = (ItemForwardRequest) new ItemForwardRequest()
					.setSessionUuid(request.getSessionUuid())
					.setBody(request.getBody())
					.setTo(request.getTo())
					.setCc(request.getCc())
					.setPaths(convertedPaths)
					.setNames(request.getNames())
					.setResultingFilename(resultingFilename)
					.setSubject(request.getSubject())
					.setClientTimeZone(clientZone)
					.setPack(request.isPack())
					.setOptions(request.getOptions())
					.setEncoding(convertTo(ItemDownloadRequest.ENCODING.class, encoding))
					.setOriginPaths(request.getPaths())
					.setPathObjects(request.getPathObjects())
					.setAsync(true);
			// Returns the service's string for the started forward.
			return itemRecoveryService.forward(forwardRequest);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(skipResponseWrite = true, killFile = true)
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public File download(DownloadRequest request) throws ItemRecoveryManagementException {
		// A client time offset is required here because it feeds both the output file name and the
		// client zone.
		assertNotNull(request, "common.error.empty.value", "request");
		assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
		assertNotEmpty(request.getPaths(), "common.error.empty.value", "request.paths");
		assertNotNull(request.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");

		try {
			DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
			RECOVERY_VIEW_TYPE viewType = convertTo(RECOVERY_VIEW_TYPE.class, request.getViewType());
			FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
			List<String> convertedPaths;

			// paths collects extra drive entries found for the file-system-tree view.
			// convertedOriginPaths is a fresh list in that view; otherwise it is the request's own
			// path list.
			List<String> paths = new ArrayList<>(request.getPaths().size());
			List<String> convertedOriginPaths = viewType == RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE
					? new ArrayList<>(request.getPaths().size())
					: request.getPaths();
			// In the file-system-tree view, each path first adds its hard-drive form to the origin
			// paths. A path starting with "//" is then reduced to a single "/" form, for example
			// "//disk1" becomes "/disk1".
			if (viewType == RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE) {
				for (String path : request.getPaths()) {
					convertedOriginPaths.add(RtsUtils.convertFileSystemTreeToHardDrives(path, resolver, false, viewType));
					if (path.startsWith("//")) {
						path = path.replace("//", "/");
						// Each drive-letter key containing that reduced path is added too. A key
						// that does not start with "//" gets one "/" prepended. The key is
						// recorded both as an origin path and as an extra path.
						Map<String, String> map = resolver.getDriveLetterToDiskPartNameMap();
						for (String key : map.keySet()) {
							if (key.contains(path)) {
								if (!key.startsWith("//")) {
									key = "/" + key;
								}
								convertedOriginPaths
										.add(RtsUtils.convertFileSystemTreeToHardDrives(key, resolver, false, viewType));
								paths.add(key);

							}
						}
					}
				}
			}

			// The extra drive paths are appended to the request's own path list, so the conversion
			// below covers them as well. Outside the tree view, paths is empty and nothing
			// changes.
			request.getPaths().addAll(paths);

			// Every path, original or added, is converted for the view before it reaches the
			// service.
			convertedPaths = new ArrayList<>(request.getPaths().size());
			for (String path : request.getPaths())
				convertedPaths.add(RtsUtils.convertPath(path, resolver, false, viewType));

			// prepare file name and stream
			File outputFile = DownloadUtils.getOutputFile(request.getFileName(), request.getClientTimeOffsetToUtc(),
					LocaleUtils.getTimestampFormat4(), "services.flr.file.name");
			OutputStream stream = DownloadUtils.createOutputStream(outputFile, request.getFileName(),
					request.getClientTimeOffsetToUtc(), LocaleUtils.getTimestampFormat4(), "services.flr.file.name");
			// Same DEFAULT fallback for encoding as in forward.
			ENCODING encoding = request.getEncoding() != null ? request.getEncoding() : ENCODING.DEFAULT;

			// The caller's address is passed as the host name. A call from the local host is
			// replaced by this machine's host name.
			String callerAddress = CallContext.getCallMetadata().getCallerAddress();
			if (NetUtils.isLocalHost(callerAddress))
				callerAddress = NetUtils.getHostname();

			ItemDownloadRequest itemDownloadRequest = new ItemDownloadRequest()
					.setPack(request.isPack())
					.setStream(stream)
					.setPaths(convertedPaths)
					.setPathObjects(request.getPathObjects())
					.setUuid(request.getSessionUuid())
					.setClientTimeZone(clientZone)
					.setOptions(request.getOptions())
					.setEncoding(convertTo(ItemDownloadRequest.ENCODING.class, encoding))
					.setOriginPaths(convertedOriginPaths)
					.setHostname(callerAddress);
			// The service writes the recovered items into the stream, and the file is returned to
			// the remoting layer. Only Exception is wrapped here, so Errors thrown in this method
			// propagate unwrapped.
			itemRecoveryService.download(itemDownloadRequest);
			return outputFile;
		} catch (Exception e) {
			throw new ItemRecoveryManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public String checkPaths(CheckPathsRequest request) throws ItemRecoveryManagementException {
		// Requires a session and at least one path; the paths are sent unconverted.
		assertNotNull(request, "common.error.empty.value", "request");
		assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
		assertNotEmpty(request.getPaths(), "common.error.empty.value", "request.paths");

		try {
			String errorText = itemRecoveryService.checkPaths(request.getSessionUuid(), request.getPaths());
			// A null answer from the service means no problem and becomes an empty string, so the
			// client always gets a non-null value.
			return errorText == null ? "" : errorText;
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL",
			"PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
			"PERMISSION_RUN_OFFICE365_RECOVERY"})
	public void closeSession(String sessionUuid,
			boolean force) throws ItemRecoveryManagementException {
		// Closing runs asynchronously. The force flag is passed through unchanged to the service.
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

		try {
			CloseRequest request = (CloseRequest) new CloseRequest()
					.setSessionUuid(sessionUuid)
					.setForce(force)
					.setAsync(true);
			itemRecoveryService.closeSession(request);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR" })
	public List<String> convertOsPathToPartitionPath(
		String sessionUuid, FileSystemRequest fsRequest) throws ItemRecoveryManagementException {
		// Validation only: the call then goes straight to the service, and its exceptions are not
		// wrapped.
		assertNotNull(fsRequest, "common.error.empty.value", "fsRequest");
		assertNotEmpty(fsRequest.getFileSystemInfoRequests(), "common.error.empty.value", "fsRequest.fileSystemInfoRequests");
		assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
		return itemRecoveryService.convertOsPathToPartitionPath(sessionUuid, fsRequest);
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR" })
	public void exportToCifsShare(FileExportRequest request) throws ItemRecoveryManagementException {
		// Requires every source path to be non-empty, a target share path and the client offset
		// used for the file name. The session UUID itself is not checked here.
		assertNotNull(request, "common.error.empty.value", "request");
		assertNotEmptyExportSources(request.getPaths());
		assertNotEmpty(request.getPath(), "common.error.empty.value", "path");
		assertNotNull(request.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");

		try {
			// The CIFS export is the only one that passes the credential DTO. Its paths are
			// converted inside the try block, so resolver failures are wrapped too.
			ItemExportRequest itemExportRequest = new ItemExportRequest()
					.setLocation(LOCATION.CIFS)
					.setSessionUuid(request.getSessionUuid())
					.setPaths(getConvertedPaths(request))
					.setOriginPaths(request.getPaths())
					.setPath(request.getPath())
					.setBoVid(request.getBoVid())
					.setAdvancedOptions(request.getAdvancedOptions())
					.setCredentialDto(request.getCredentialDto())
					.setResultingFilename(getResultingFilename(request))
					.setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
					.setPathObjects(request.getPathObjects());
			itemRecoveryService.export(itemExportRequest);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_RUN_FLR" })
	public void exportToNfsShare(FileExportRequest request) throws ItemRecoveryManagementException {
		// Same checks as the CIFS export.
		assertNotNull(request, "common.error.empty.value", "request");
		assertNotEmptyExportSources(request.getPaths());
		assertNotEmpty(request.getPath(), "common.error.empty.value", "path");
		assertNotNull(request.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");

		try {
			// Same request as the CIFS export but with the NFS location and no credentials.
			ItemExportRequest itemExportRequest = new ItemExportRequest()
					.setLocation(LOCATION.NFS)
					.setSessionUuid(request.getSessionUuid())
					.setPaths(getConvertedPaths(request))
					.setOriginPaths(request.getPaths())
					.setPath(request.getPath())
					.setBoVid(request.getBoVid())
					.setAdvancedOptions(request.getAdvancedOptions())
					.setResultingFilename(getResultingFilename(request))
					.setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
					.setPathObjects(request.getPathObjects());
			itemRecoveryService.export(itemExportRequest);
		} catch (Throwable t) {
			throw new ItemRecoveryManagementException(t);
		}
	}

	/**
	 * Converts each export source for the request's view through the session resolver, keeping the
	 * input order.
	 */
	private List<String> getConvertedPaths(FileExportRequest request) throws ItemRecoveryServiceException {
		FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
		List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
		for (String path : request.getPaths())
			convertedPaths.add(RtsUtils.convertPath(path, resolver, false,
					convertTo(RECOVERY_VIEW_TYPE.class, request.getViewType())));
		return convertedPaths;
	}

	// region helper methods

	private String getResultingFilename(FileExportRequest request) {
		// Unlike forward, exports always get a generated name: the localized template filled with
		// the current time in the client's zone.
		DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
		DateTime nowTz = new DateTime().withZone(clientZone);
		String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone),
				LocaleUtils.getTimestampFormat12());
		return RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
	}

	/**
	 * Rejects an empty source list and any single empty entry, naming "paths" in the error.
	 */
	private void assertNotEmptyExportSources(List<String> exportSources) {
		assertNotEmpty(exportSources, "common.error.empty.value", "paths");
		for (String exportSource : exportSources)
			assertNotEmpty(exportSource, "common.error.empty.value", "paths");
	}

	// endregion

	// region conversion

	private SessionInfoDto toDto(SessionInfo si) {
		// The session type is mapped onto the DTO's own enum; the last field is always null here.
		return new SessionInfoDto(si.getUuid(), convertTo(SessionInfoDto.TYPE.class, si.getType()),
				si.getSavepointUuid(), si.getDurationSeconds(), null);
	}

	// endregion
	// endregion
}
