/*
 * Answers local control requests posted to /openApi, choosing the work by the requestType
 * parameter. The two support bundle types go to their own handlers, which check for a loopback
 * caller and a custom header and then return JSON with a status code that matches the outcome.
 * Every other type goes through route: agent removal is handled on the instance, and the rest go
 * to the static handleOpenApiRequest, which refuses non-local callers for most types. When there
 * is output, route places it in the "response" model attribute for the "stub" view. The system
 * state report is built from static watchdog checks and stored startup exceptions, then
 * serialized.
 */
package com.company.product.ui.actions.open;

import static com.company.product.services.i18n.Lang.get;
import static com.company.product.utils.RenderingUtils.percentToStr;
import static com.company.product.utils.RenderingUtils.prettyBytes;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.exceptions.NotEnoughStartupFreeSpaceException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.externaldatabase.core.ExternalDatabaseWatchdog;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.support.core.SupportBundleOpenApiService;
import com.company.product.services.support.core.SupportBundleOpenApiTriggerResult;
import com.company.product.services.uninstall.core.UninstallAgentRemovalResult;
import com.company.product.services.uninstall.core.UninstallAgentRemovalService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.utils.NetUtils;
import com.company.product.utils.spring.EnumBinder;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.text.DecimalFormatSymbols;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OpenApiController {

    /**
     * Values are bound from the requestType text by the EnumBinder registered in initBinder.
     */
    public enum OpenApiRequestType {
        ARE_RUNNING_JOBS,
        GET_SYSTEM_STATE,
        NOTIFY_UNINSTALL,
        NOTIFY_UPDATE,
        CHECK_FREE_SPACE,
        REMOVE_UNINSTALL_AGENTS,
        CREATE_SUPPORT_BUNDLE,
        GET_SUPPORT_BUNDLE_STATE
    }

    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private ProductUsageService productUsageService;
    @Autowired
    private UninstallAgentRemovalService uninstallAgentRemovalService;
    @Autowired
    private MspConnectionService mspConnectionService;
    @Autowired
    private SupportBundleOpenApiService supportBundleOpenApiService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterMSPConnection")
    protected Alerter alerterMSPConnection;

    /**
     * The same name is used by route's parameter and by the params conditions of the support
     * bundle mappings, so a rename changes both.
     */
    public static final String REQUEST_TYPE = "requestType";

    public static final String PARAM_REMOVE_PHYSICAL_AGENTS = "removePhysicalAgents";
    public static final String PARAM_REMOVE_HYPERV_AGENTS = "removeHypervAgents";

    /**
     * Content type that toResponse sets on every JSON reply of the support bundle handlers.
     */
    private static final String JSON_UTF8 = "application/json;charset=UTF-8";

    // Support bundle requests must carry this header in addition to coming from a loopback address.
    public static final String HEADER_OPEN_API = "X-Nakivo-Open-Api";

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // Registered for this controller's binder, so every handler here converts requestType text
        // to the enum with this editor.
        binder.registerCustomEditor(OpenApiRequestType.class, new EnumBinder(OpenApiRequestType.class, false));
    }

    /**
     * Spring prefers the mappings below that declare a params condition, so CREATE_SUPPORT_BUNDLE
     * and GET_SUPPORT_BUNDLE_STATE never reach this method.
     */
    @PostMapping("/openApi")
    public String route(@RequestParam(value = REQUEST_TYPE, required = true) final OpenApiRequestType requestType,
            @RequestParam(value = PARAM_REMOVE_PHYSICAL_AGENTS, required = false, defaultValue = "false") final boolean removePhysicalAgents,
            @RequestParam(value = PARAM_REMOVE_HYPERV_AGENTS, required = false, defaultValue = "false") final boolean removeHypervAgents,
            Model model,
            HttpServletRequest request) {

        final String response;
        // Agent removal needs the injected service and the two flags, so it bypasses the static
        // dispatcher.
        if (requestType == OpenApiRequestType.REMOVE_UNINSTALL_AGENTS) {
            response = handleRemoveUninstallAgents(request.getRemoteAddr(), removePhysicalAgents, removeHypervAgents);
        } else {
            // Passing this lets the static dispatcher call the private instance checks; a null
            // controller would make those types answer "false".
            response = handleOpenApiRequest(requestType, this, request.getRemoteAddr());
        }

        // A null response means the caller was refused as non-local, or the type yields no output
        // (CHECK_FREE_SPACE); in those cases no model attribute is set.
        if (response != null) {
            model.addAttribute("response", response);
            return "stub";
        }

        return null;
    }

    /**
     * Starts a support bundle (defaults applied) via OpenAPI. Local requests only:
     * loopback + {@value #HEADER_OPEN_API} header.
     */
    @PostMapping(value = "/openApi", params = {REQUEST_TYPE + "=CREATE_SUPPORT_BUNDLE"})
    @ResponseBody
    public ResponseEntity<String> createSupportBundle(HttpServletRequest request) {
        // Access is checked before any service call, and a denial is returned as 403 with the
        // denial result as the body.
        SupportBundleOpenApiTriggerResult denied = checkAccess(request);
        if (denied != null) {
            return toResponse(HttpStatus.FORBIDDEN, denied);
        }
        SupportBundleOpenApiTriggerResult result;
        try {
            result = supportBundleOpenApiService.createDefaultBundle(request.getRemoteAddr());
        } catch (Exception e) {
            alerter.error(e);
            result = SupportBundleOpenApiTriggerResult.rejected(SupportBundleOpenApiTriggerResult.REASON.ERROR);
        }
        // Status follows the reason: for example RATE_LIMITED gives 429 and ALREADY_IN_PROGRESS
        // gives 409.
        return toResponse(toStatus(result.getReason()), result);
    }

    /**
     * Returns the state of the last bundle started via OpenAPI. Local requests only.
     */
    @PostMapping(value = "/openApi", params = {REQUEST_TYPE + "=GET_SUPPORT_BUNDLE_STATE"})
    @ResponseBody
    public ResponseEntity<String> getSupportBundleState(HttpServletRequest request) {
        SupportBundleOpenApiTriggerResult denied = checkAccess(request);
        if (denied != null) {
            return toResponse(HttpStatus.FORBIDDEN, denied);
        }
        try {
            // Whatever state the service reports is sent with 200; only an exception changes the
            // status.
            return toResponse(HttpStatus.OK, supportBundleOpenApiService.getLastBundleState());
        } catch (Exception e) {
            alerter.error(e);
            return toResponse(HttpStatus.INTERNAL_SERVER_ERROR,
                    SupportBundleOpenApiTriggerResult.rejected(SupportBundleOpenApiTriggerResult.REASON.ERROR));
        }
    }

    /**
     * Loopback guard + CSRF hardening. Returns a denial result, or {@code null} if the request may proceed.
     */
    static SupportBundleOpenApiTriggerResult checkAccess(HttpServletRequest request) {
        // Locality is checked first, so a non-loopback caller gets NOT_LOCAL even when it sends
        // the header.
        if (!isLoopback(request.getRemoteAddr())) {
            return SupportBundleOpenApiTriggerResult.rejected(SupportBundleOpenApiTriggerResult.REASON.NOT_LOCAL);
        }
        // Browser CSRF: cross-site POST cannot set a custom header like this without CORS preflight.
        String apiHeader = request.getHeader(HEADER_OPEN_API);
        // Only the header's presence is checked; any non-empty value passes.
        if (apiHeader == null || apiHeader.isEmpty()) {
            return SupportBundleOpenApiTriggerResult.rejected(SupportBundleOpenApiTriggerResult.REASON.MISSING_HEADER);
        }
        return null;
    }

    static boolean isLoopback(String remoteAddress) {
        if (remoteAddress == null || remoteAddress.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(remoteAddress).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    private static HttpStatus toStatus(SupportBundleOpenApiTriggerResult.REASON reason) {
        // A result without a reason is treated as a server error.
        if (reason == null) {
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }
        switch (reason) {
            case ACCEPTED:
                return HttpStatus.ACCEPTED;
            case RATE_LIMITED:
                return HttpStatus.TOO_MANY_REQUESTS;
            case ALREADY_IN_PROGRESS:
                return HttpStatus.CONFLICT;
            case NOT_LOCAL:
            case MISSING_HEADER:
                return HttpStatus.FORBIDDEN;
            default:
                return HttpStatus.INTERNAL_SERVER_ERROR;
        }
    }

    private static ResponseEntity<String> toResponse(HttpStatus status, Object body) {
        // The body is serialized by the i18n RenderingUtils, not the statically imported utils
        // RenderingUtils used for formatting.
        return ResponseEntity.status(status)
                .contentType(MediaType.valueOf(JSON_UTF8))
                .body(RenderingUtils.serialize(body));
    }

    public static String handleOpenApiRequest(OpenApiRequestType requestType,
            @N OpenApiController openApiController,
            String remoteAddress) {

        Object response = null;

        // Computed once and shared by the cases that require a local caller.
        final boolean local = NetUtils.isLocalHost(remoteAddress);

        switch (requestType) {
        case ARE_RUNNING_JOBS:
            // Non-local callers get null here, so route renders nothing for them.
            if (local) {
                response = String.valueOf(openApiController != null && openApiController.areRunningJobs());
            }
            break;

        case GET_SYSTEM_STATE:
            // No locality check applies: any caller can read the system state.
            response = getSystemState();
            break;

        case NOTIFY_UNINSTALL:
            if (local) {
                response = String.valueOf(openApiController != null && openApiController.areUninstallActionsComplete());
            }
            break;

        case NOTIFY_UPDATE:
            if (local) {
                response = String.valueOf(openApiController != null && openApiController.areUpdateActionComplete());
            }
            break;

        case CHECK_FREE_SPACE:
            // Runs for any caller and sets no response, so route returns null.
            checkFreeSpace();
            break;

        // CREATE_SUPPORT_BUNDLE / GET_SUPPORT_BUNDLE_STATE are served by the dedicated
        // POST /openApi?requestType=... handlers above -> null here.

        default:
            break;
        }

        // Keeps null as null, so route can tell whether there is output.
        return response == null ? null : String.valueOf(response);
    }

    private static void checkFreeSpace() {
        MaintenanceWatchdog.doFreeSpaceChecking(true);
    }

    private boolean areRunningJobs() {
        final int count = jobExecutionService.getRunningCount();
        // True as soon as one job is running.
        return count > 0;
    }

    private static String getSystemState() {
        String help = "";
        String reason = "";

        // A multitenancy startup failure takes precedence over one stored by Bootstrap.
        Exception startupException = MultitenancyService.retrieveStartupException();
        if (startupException == null) {
            startupException = Bootstrap.retrieveStartupException();
        }

        SystemState.STATE state;
        // RUNNING ignores any stored startup exception once the master tenant is enabled and the
        // database and free space checks pass.
        if (MultitenancyInfoService.isMasterTenantEnabled() &&
                ExternalDatabaseWatchdog.isDatabaseConnectionValid() &&
                MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {

            state = SystemState.STATE.RUNNING;

        } else if (startupException == null
                && ExternalDatabaseWatchdog.isDatabaseConnectionValid()
                && MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {

            if (ProductUpdateState.isUpdateInProgress()) {
                state = SystemState.STATE.UPDATING;

                // Progress is the ratio of performed to planned updates; for example 3 of 4 gives
                // 0.75, which percentToStr formats for the help text.
                final float percent = (float) ProductUpdateState.getPerformedUpdateCount() / ProductUpdateState.getPlannedUpdateCount();
                help = Lang.get("services.openapi.updating.page.progress",
                        percentToStr(percent));

            } else {
                state = SystemState.STATE.STARTING;
            }

        } else {
            // FAILED is the starting point and may be changed to MAINTENANCE below; the branches
            // are tried in order: free space, then database, then the type of startup exception.
            state = SystemState.STATE.FAILED;

            // 2_048 × 1024 × 1024 = 2,147,483,648 bytes, formatted for display as the minimum in
            // the free-space message.
            final String minStartupFreeSpace = prettyBytes(null, Long.valueOf(2_048L * 1024 * 1024),
                    DecimalFormatSymbols.getInstance());
            // Free space is measured on the userdata folder; see getFreeSpaceInBytes.
            final String freeSpace = prettyBytes(null, Long.valueOf(getFreeSpaceInBytes()),
                    DecimalFormatSymbols.getInstance());

            final String checkNowBtn = get("ui.loading.maintenance.check.now");
            if (! MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {
                state = SystemState.STATE.MAINTENANCE;

                final String productName = VersionService.getProductVersion().getProductName();

                // Arguments fill the message in order: the current free space in a span, the
                // product name twice, the button label, the minimum wrapped with class "ok", and
                // the product name again.
                help = get("ui.loading.maintenance.not.enough.free.space",
                        "<span>" + freeSpace + "</span>",
                        productName,
                        productName,
                        checkNowBtn,
                        "<span class='ok'>" + minStartupFreeSpace + "</span>",
                        productName
                );

            } else if (! ExternalDatabaseWatchdog.isDatabaseConnectionValid()) {
                help = get("services.openapi.failed.database.connection");

            } else if (startupException instanceof NotEnoughStartupFreeSpaceException) {

                // When a maintenance mode configuration exists, a startup free-space failure is
                // reported as MAINTENANCE with the same message as above.
                if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
                    state = SystemState.STATE.MAINTENANCE;

                    final String productName = VersionService.getProductVersion().getProductName();

                    help = get("ui.loading.maintenance.not.enough.free.space",
                            "<span>" + freeSpace + "</span>",
                            productName,
                            productName,
                            checkNowBtn,
                            "<span class='ok'>" + minStartupFreeSpace + "</span>",
                            productName
                    );
                } else {
                    // Otherwise the message states the amount of space that the exception says is
                    // required.
                    NotEnoughStartupFreeSpaceException exception = (NotEnoughStartupFreeSpaceException) startupException;

                    help = get("services.openapi.failed.startup.not.enough.free.space",
                            VersionService.getProductVersion().getProductName(),
                            prettyBytes(Long.valueOf(exception.getRequiredFreeSpace())));
                }

            } else {
                // Any other failure points the user to the product's support URL.
                help = get("services.openapi.failed.startup",
                        VersionService.getProductVersion().getProductName(),
                        VersionService.getProductVersion().getSupportUrl());
            }
        }

        // Reason is always empty and percent is always 100, even when updating; the update
        // progress is carried in help.
        SystemState systemState = new SystemState()
                .setState(state)
                .setHelp(help)
                .setReason(reason)
                .setPercent(100f);

        return RenderingUtils.serialize(systemState);
    }

    private String handleRemoveUninstallAgents(String remoteAddress,
            boolean removePhysicalAgents,
            boolean removeHypervAgents) {

        // A non-local caller gets null, so route sets no response.
        if (! NetUtils.isLocalHost(remoteAddress)) {
            return null;
        }

        UninstallAgentRemovalResult result;
        try {
            result = uninstallAgentRemovalService.removeAgents(removePhysicalAgents, removeHypervAgents);
        } catch (Throwable t) {
            alerter.error(t);
            result = new UninstallAgentRemovalResult();
        }

        return RenderingUtils.serialize(result);
    }

    private boolean areUninstallActionsComplete() {
        // Both steps are run before they are combined; writing shutdownMspProxy() &&
        // sendProductUsageBundles() would skip sending usage data whenever shutdown returns false.
        final boolean shutdown = shutdownMspProxy();
        final boolean sent = sendProductUsageBundles();
        return sent && shutdown;
    }

    private boolean areUpdateActionComplete() {
        // Outside multitenancy mode this always reports false, without contacting the MSP
        // connection.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            // An info entry is logged to the MSP connection alerter before the UPDATE shutdown is
            // requested.
            alerterMSPConnection.l7info("services.msp.update.director");
            return mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UPDATE);
        }

        return false;
    }

    private boolean sendProductUsageBundles() {
        boolean result = true;
        try {
            // An exception is logged and turned into false, so a usage-sending failure shows up in
            // the uninstall answer instead of propagating.
            productUsageService.sendProductUsageBundlesForEnabledTenants(true);
        } catch (Exception e) {
            result = false;
            alerter.error(e);
        }
        return result;
    }

    private boolean shutdownMspProxy() {
        return mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UNINSTALL);
    }

    private static long getFreeSpaceInBytes() {
        // The relative path is resolved against the process working directory.
        final File productFolder = new File("userdata");
        long freeSpace;

        try {
            // The file store gives the usable space of the volume that holds userdata.
            FileStore store = Files.getFileStore(productFolder.toPath());
            freeSpace = store.getUsableSpace();
        } catch (Throwable t) {
            // If the file store lookup fails, for example because the folder does not exist,
            // File.getUsableSpace is used instead; it returns 0 when the path names no partition.
            freeSpace = productFolder.getUsableSpace();
        }

        return freeSpace;
    }
}
