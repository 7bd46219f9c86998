/*
 * Exposes tape cartridge operations to remote clients: listing and reading cartridges as DTOs,
 * editing their attributes, moving them between library slots and drives, scanning, erasing,
 * freeing, removing and building reports. Each public method validates its arguments, delegates to
 * the cartridge, library, backup or device-integration services, and wraps failures in
 * TapeCartridgeManagementException. Bulk destructive actions work in two phases: canErase,
 * canMarkAsFree and canRemove report blocking and warning items for a selection, and erase and
 * markAsFree then recheck every selected cartridge before changing any of them. Device-specific
 * scanning and erasing is sent, per cartridge, to the TapeDeviceFacadeIntegration chosen by that
 * cartridge's device type.
 */
package com.company.product.services.tape.cartridge.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.cartridge.TapeCartridgeManagement;
import com.company.product.api.services.tape.cartridge.TapeCartridgeManagementException;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeRequest;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeResponse;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeUpdateDto;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.core.EventService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportRequest;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportResponse;
import com.company.product.services.tape.cartridge.core.call.UpdateTapeCartridgesRequest;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeUnknownBackupsEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.model.TapeCartridgeFilter;
import com.company.product.services.tape.cartridge.mining.TapeCartridgeDataMiningService;
import com.company.product.services.tape.cartridge.mining.dto.TapeCartridgeResultTransformer;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method is a remoting method guarded by a view or manage permission, and every
 * manage-permission method also requires the licensing property that allows tape configuration.
 */
@Service
@RemotingApiAction(TapeCartridgeManagement.class)
public class TapeCartridgeFacade implements TapeCartridgeManagement {

    /**
     * Receives errors from the scans run inside gr.read, and the info messages written when an
     * erase or mark-as-free selection fails revalidation or affects target jobs.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EventService eventService;

    @Autowired
    private TapeService tapeService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private TapeCartridgeDataMiningService tapeCartridgeDataMiningService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    private TapeBackupService tapeBackupService;

    /**
     * Shared by getCartridge and toDtos, so single reads and list results produce the same DTO
     * shape.
     */
    @Autowired
    private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;

    /**
     * Executes the asynchronous library requests (load, unload, change slot, clean) built by this
     * facade, and resolves the library and slot a cartridge moves to.
     */
    @Autowired
    private TapeLibraryService tapeLibraryService;

    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
    public ListTapeCartridgeResponse getCartridges(ListTapeCartridgeRequest listRequest) throws TapeCartridgeManagementException {
        try {
            // The raw client filter is normalized first and only then converted into
            // TapeCartridgeFilter criteria, so the data-mining query sees the normalized form.
            ListResult result = tapeCartridgeDataMiningService.getTapeCartridgesByCriteria(FilterUtils.convertCriteria(
                    TapeCartridgeFilter.class, TapeCartridgeFilterNormalizer.normalize(listRequest.getFilter())));
            List<TapeCartridgeDto> filteredTapeCartridges;
            // An empty or null result list short-circuits to an immutable empty list instead of
            // calling toDtos.
            if (CollectionUtils.isNotEmpty(result.getList())) {
                // The data-mining rows carry ids only; toDtos reloads each cartridge so the DTO is
                // built from the full model object.
                filteredTapeCartridges = toDtos((List<TapeCartridgeResultTransformer>) result.getList());
            } else {
                filteredTapeCartridges = Collections.emptyList();
            }
            // The device count is returned alongside the page so the client can tell whether any
            // tape devices exist at all, independent of the filter.
            int countTapeDevices = tapeService.countDevices();
            return new ListTapeCartridgeResponse(filteredTapeCartridges, result.getTotalCount(), countTapeDevices);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
    public TapeCartridgeDto getCartridge(long tapeCartridgeId) throws TapeCartridgeManagementException {
        try {
            // getExistingCartridge is used rather than a plain lookup, so an unknown id surfaces
            // as a service error that is then wrapped below.
            TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(tapeCartridgeId);
            return tapeCartridgeDtoConverter.toDto(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
    public void updateLastViewed(Long id) throws TapeCartridgeManagementException {
        try {
            // Only Exception is caught here, unlike the other methods that catch Throwable, so
            // Errors propagate unwrapped.
            tapeCartridgeService.updateLastViewed(id);
        } catch (Exception e) {
            throw new TapeCartridgeManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void updateInfo(TapeCartridgeUpdateDto updateDto) throws TapeCartridgeManagementException {
        // Cartridges are loaded by matching the id attribute against every id in the update DTO,
        // before any change is made.
        List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "id", updateDto
                .getIds());
        // preliminary validation
        for (TapeCartridge cartridge : cartridges) {
            if (!cartridge.isIdentified()) {
                ValidationUtils.assertNotEmpty("", "common.error.empty.value", "uuid and barcode");
            }
        }
        try {
            UpdateTapeCartridgesRequest request = new UpdateTapeCartridgesRequest();
            // Label, location and media pool are copied as given, and the same values are applied
            // to all listed ids by one service call.
            request.setIds(updateDto.getIds()).setLabel(updateDto.getLabel()).setLocationId(updateDto.getLocationId())
                    .setMediaPoolId(updateDto.getMediaPoolId());
            tapeCartridgeService.updateInfo(request);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void scan(Long... ids) throws TapeCartridgeManagementException {
        // Ids are validated before anything is loaded, so invalid input fails synchronously with
        // the validation error.
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            // Failures inside the callback are only sent to the alerter; they are not rethrown, so
            // the caller sees an exception only if the gr.read call itself fails.
            gr.read(() -> {
                try {
                    scanAll(gr.get(TapeCartridge.class, ids));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void scanAllCartridgesUnknownBackupsIn() throws TapeCartridgeManagementException {
        try {
            // Existing unknown-backup alarms are dismissed before the scan starts, so they are
            // cleared even if the scan later fails and only reports through the alerter.
            eventService.dismissAlarmsWithName(TapeCartridgeUnknownBackupsEvent.class);
            gr.read(() -> {
                try {
                    List<TapeCartridge> cartridges =
                            gr.get(TapeCartridge.class, tapeCartridgeService.listUnscannedCartridgeIds());
                    scanAll(cartridges);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void load(Long id, Integer driveIndex) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(driveIndex, "common.error.empty.value", "driveIndex");
        try {
            // The request is declared final outside the callback so the lambda can fill it in, and
            // the library call is made after gr.read returns.
            final LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();
            gr.read(() -> {
                TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
                request.setTapeCartridge(tapeCartridge);
                request.setToDriveIndex(driveIndex);
                // Marked asynchronous and user-initiated, so tapeLibraryService.load is handed a
                // request that records the user as its initiator.
                request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            });
            tapeLibraryService.load(request);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void unload(Long id, int toSlotIndex, ApiConstants.TAPE_SLOT_TYPE toSlotType) throws TapeCartridgeManagementException {
        // Unlike changeSlot, only non-null is asserted here, not a valid id.
        ValidationUtils.assertNotNull(id, "common.error.valid.id", "id");
        try {
            final UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest();
            gr.read(() -> {
                TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
                // The target slot is looked up in the library that currently holds this cartridge,
                // so the slot index is relative to that library.
                TapeLibrary library = tapeLibraryService.getByAssignedCartridge(tapeCartridge);
                // The API slot-type enum is converted to the model's TapeLibrarySlot.TYPE before
                // lookup, so both enums must keep matching constants.
                TapeLibrarySlot toSlot = tapeLibraryService.getSlotByIndex(library, toSlotIndex, DtoHelperService.convertTo(
                        TapeLibrarySlot.TYPE.class, toSlotType), false);
                request.setTapeCartridge(tapeCartridge);
                request.setToSlot(toSlot);
                request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            });
            tapeLibraryService.unload(request);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void changeSlot(Long id, int toSlotIndex, ApiConstants.TAPE_SLOT_TYPE toSlotType)
            throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            final ChangeSlotTapeCartridgeRequest request = new ChangeSlotTapeCartridgeRequest();
            // Same resolution as unload: cartridge, then its current library, then the target slot
            // in that library by index and converted type.
            gr.read(() -> {
                TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
                TapeLibrary library = tapeLibraryService.getByAssignedCartridge(tapeCartridge);
                TapeLibrarySlot toSlot = tapeLibraryService.getSlotByIndex(library, toSlotIndex, DtoHelperService.convertTo(
                        TapeLibrarySlot.TYPE.class, toSlotType), false);
                request.setTapeCartridge(tapeCartridge);
                request.setToSlot(toSlot);
                request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            });
            // The move itself runs after gr.read returns, using the request filled in by the
            // callback.
            tapeLibraryService.changeSlot(request);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void protect(boolean isProtect, Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
            // Cartridges already in the requested state are skipped, so repeated calls with the
            // same ids change nothing.
            for (TapeCartridge cartridge : cartridges) {
                ValidationUtils.assertNotNull(cartridge, "common.no.item");
                if (isProtect) {
                    // Protecting skips cartridges already read-only and those whose contents are
                    // ALIEN; e.g. an ALIEN cartridge in the selection is left untouched while the
                    // others are protected.
                    if (!cartridge.isReadOnlyCartridge() && cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN) {
                        tapeCartridgeService.updateProtect(cartridge.getId(), true);
                    }
                } else {
                    // Unprotecting only touches cartridges currently reported as read-only.
                    if (cartridge.isReadOnlyCartridge()) {
                        tapeCartridgeService.updateProtect(cartridge.getId(), false);
                    }
                }
            }
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void retire(Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
            for (TapeCartridge cartridge : cartridges) {
                ValidationUtils.assertNotNull(cartridge, "common.no.item");
                // Only cartridges with no retired date and contents other than EMPTY or ALIEN are
                // retired; already-retired ones are skipped without error.
                if (cartridge.getRetiredDate() == null && (cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY &&
                        cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN)) {
                    tapeCartridgeService.updateRetire(cartridge.getId());
                }
            }
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void markAsFree(Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
            // Only cartridges not yet marked as free and not EMPTY are candidates; the others are
            // dropped before revalidation.
            List<TapeCartridge> cartridgesToMarkAsFree = new ArrayList<>();
            for (TapeCartridge cartridge: cartridges) {
                ValidationUtils.assertNotNull(cartridge, "common.no.item");
                if (!cartridge.isMarkedAsFree() && cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY) {
                    cartridgesToMarkAsFree.add(cartridge);
                }
            }
            // validate all targets before changing any of them
            for (TapeCartridge cartridge : cartridgesToMarkAsFree) {
                CheckEraseCartridgeResponse response = tapeBackupService.canEraseCartridge(cartridge, null);
                if (!response.isCanMarkAsFree()) {
                    logFailedTapeActionRevalidation("Mark as free", cartridge, response, false);
                    return;
                }
            }
            // Runs only after every candidate passed, and only logs a warning about affected
            // target jobs; it never blocks the action.
            revalidateSelectionTargetWarnings("Mark as free", cartridgesToMarkAsFree);
            for (TapeCartridge cartridge : cartridgesToMarkAsFree) {
                // Each cartridge is marked separately, so a failure part way leaves earlier
                // cartridges already marked and is wrapped below.
                tapeCartridgeService.markAsFree(cartridge.getId());
            }
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void markAsCleaningTape(boolean isCleaningTape, Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
            for (TapeCartridge cartridge: cartridges) {
                ValidationUtils.assertNotNull(cartridge, "common.no.item");
                if (isCleaningTape) {
                    if (cartridge.getMarkedAsCleaningDate() == null) {
                        tapeCartridgeService.markAsCleaningTape(cartridge.getId(), true);
                    }
                } else {
                    if (cartridge.getMarkedAsCleaningDate() != null) {
                        tapeCartridgeService.markAsCleaningTape(cartridge.getId(), false);
                    }
                }
            }
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void erase(final ApiConstants.TAPE_ERASE_TYPE type, final Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            gr.read(() -> {
                // Cartridges are ordered by sortByMultipleDevices first, so revalidation and
                // erasing follow that device-based order.
                List<TapeCartridge> sortedCartridges = tapeCartridgeService.sortByMultipleDevices(gr.get(TapeCartridge.class, ids));

                // validate all targets before erasing any of them
                List<TapeCartridge> cartridgesToErase = new ArrayList<>();
                for (TapeCartridge cartridge : sortedCartridges) {
                    ValidationUtils.assertNotNull(cartridge, "common.no.item");
                    CheckEraseCartridgeResponse response = tapeBackupService.canEraseCartridge(cartridge, null);
                    // EMPTY cartridges are skipped silently after the check call; they neither
                    // block the erase nor get erased.
                    if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY == cartridge.getContents()) {
                        continue;
                    }
                    // A non-empty cartridge must both pass the erase check and be ONLINE; the
                    // first that fails aborts the whole erase before any cartridge is erased, with
                    // only a log entry.
                    if (!response.isCanErase() || cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE) {
                        logFailedTapeActionRevalidation("Erase (" + type + ")", cartridge, response, true);
                        return;
                    }
                    cartridgesToErase.add(cartridge);
                }
                revalidateSelectionTargetWarnings("Erase (" + type + ")", cartridgesToErase);
                for (TapeCartridge cartridge : cartridgesToErase) {
                    // The integration is resolved per cartridge, so one selection may span
                    // cartridges on different device types.
                    getDeviceIntegration(cartridge.getId()).eraseCartridge(cartridge.getId(), type);
                }
            });
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    /**
     * Builds a single human-readable reason for why a revalidated cartridge was rejected, checking
     * causes in a fixed priority order, and logs it with the action name and the cartridge's
     * erase-check description.
     */
    private void logFailedTapeActionRevalidation(String action, TapeCartridge cartridge,
            CheckEraseCartridgeResponse response, boolean eraseAction) {
        String reason;
        // Any status other than ONLINE or OFFLINE wins over every other cause; e.g. a protected
        // cartridge in another status is reported by its status, not by its protection.
        if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE &&
                cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
            reason = "cartridge status is " + cartridge.getStatus();
        } else if (cartridge.getProtectedDate() != null) {
            reason = "cartridge is protected since " + cartridge.getProtectedDate();
        } else if (cartridge.isReadOnlyCartridge()) {
            reason = "cartridge is read-only";
        } else if (cartridge.isCleaningCartridge()) {
            reason = "cartridge is a cleaning tape";
        } else if (eraseAction && cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE) {
            reason = "erase requires an online cartridge; current status is " + cartridge.getStatus();
        } else if (CollectionUtils.isNotEmpty(response.getBlockingJobs())) {
            reason = "recovery points are used by jobs " + response.getBlockingJobs().stream()
                    .map(job -> InventoryTypeService.toVid(job))
                    .collect(Collectors.joining(", ", "[", "]"));
        } else {
            // Fallback when no specific cause is found: both eligibility flags from the check
            // response are logged so the mismatch can still be traced.
            reason = "eligibility changed (canErase=" + response.isCanErase()
                    + ", canMarkAsFree=" + response.isCanMarkAsFree() + ")";
        }
        alerter.l7info("services.tape.cartridge.manual.action.revalidation.failed",
                action, reason, cartridge.toStringForEraseChecking());
    }

    /**
     * Logs which target jobs would be affected by removing the whole selection at once; it reports
     * and never aborts the action.
     */
    private void revalidateSelectionTargetWarnings(String action, List<TapeCartridge> cartridges)
            throws TapeBackupServiceException {
        // A single cartridge (or none) cannot produce a cross-selection warning, so the backup
        // service is not queried; e.g. size 1 returns immediately.
        if (cartridges.size() < 2) {
            return;
        }
        List<? extends Identifiable> affectedJobs = tapeBackupService.getTargetJobsAffectedByRemovingCartridges(cartridges);
        if (affectedJobs.isEmpty()) {
            return;
        }
        // Job and cartridge ids are rendered as typed VIDs in bracketed comma-separated lists, so
        // the message names both the affected jobs and the selected cartridges.
        String jobVids = affectedJobs.stream()
                .map(job -> InventoryTypeService.toVid(ResourceConstants.TYPE.JOB, job.getId()))
                .collect(Collectors.joining(", ", "[", "]"));
        String cartridgeVids = cartridges.stream()
                .map(cartridge -> InventoryTypeService.toVid(ResourceConstants.TYPE.TAPE_CARTRIDGE, cartridge.getId()))
                .collect(Collectors.joining(", ", "[", "]"));
        alerter.l7info("services.tape.cartridge.manual.action.selection.warning", action, jobVids, cartridgeVids);
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public OperationCheckResponseDto canRemove(Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            // Blocking items from all cartridges are concatenated without deduplication, so an
            // item blocking two cartridges appears twice.
            List<Identifiable> blockingItems = new ArrayList<>();
            for (Long id : ids) {
                // An unknown id makes getExistingCartridge fail, aborting the whole check through
                // the wrapper below.
                TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(id);
                OperationCheckResponse response = tapeCartridgeService.canRemove(cartridge);
                blockingItems.addAll(response.getBlockingItems());
            }
            return dtoHelperService.create(blockingItems, null);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public OperationCheckResponseDto canErase(Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<Identifiable> hardBlockingItems = new ArrayList<>();
            List<Identifiable> warningItems = new ArrayList<>();
            List<TapeCartridge> cartridges = new ArrayList<>(ids.length);
            Set<Long> hardBlockingItemIds = new HashSet<>();
            Set<Long> warningItemIds = new HashSet<>();
            // Starts true and is ANDed with each cartridge's result, so one cartridge that cannot
            // proceed makes the whole selection unable to proceed.
            boolean canProceed = true;
            for (Long id : ids) {
                TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(id);
                cartridges.add(cartridge);
                OperationCheckResponse response = tapeCartridgeService.canErase(cartridge);
                canProceed &= response.isCanProceed();
                // Items from a proceeding response are warnings and items from a blocked one are
                // hard blockers; the id sets drop duplicates within each list, keeping the first
                // instance.
                for (Identifiable item : response.getBlockingItems()) {
                    if (response.isCanProceed()) {
                        if (warningItemIds.add(item.getId())) {
                            warningItems.add(item);
                        }
                    } else {
                        if (hardBlockingItemIds.add(item.getId())) {
                            hardBlockingItems.add(item);
                        }
                    }
                }
            }
            // Cross-selection target-job warnings are added only when every cartridge can proceed
            // and at least two are selected, matching the warning logged later by erase.
            if (canProceed && cartridges.size() > 1) {
                for (Identifiable item : tapeBackupService.getTargetJobsAffectedByRemovingCartridges(cartridges)) {
                    if (warningItemIds.add(item.getId())) {
                        warningItems.add(item);
                    }
                }
            }
            // Only one list is returned: e.g. cartridge A can proceed with warning job 3 and
            // cartridge B is blocked by job 4, so canProceed is false and the result holds only
            // job 4, dropping A's warning.
            List<Identifiable> items = canProceed ? warningItems : hardBlockingItems;
            return dtoHelperService.create(items, null).setCanProceed(canProceed);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public OperationCheckResponseDto canMarkAsFree(Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<Identifiable> hardBlockingItems = new ArrayList<>();
            List<Identifiable> warningItems = new ArrayList<>();
            List<TapeCartridge> cartridges = new ArrayList<>(ids.length);
            Set<Long> hardBlockingItemIds = new HashSet<>();
            Set<Long> warningItemIds = new HashSet<>();
            // Same aggregation as canErase, but each cartridge is checked with canMarkAsFree; one
            // blocked cartridge blocks the selection.
            boolean canProceed = true;
            for (Long id : ids) {
                TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(id);
                cartridges.add(cartridge);
                OperationCheckResponse response = tapeCartridgeService.canMarkAsFree(cartridge);
                canProceed &= response.isCanProceed();
                // Items are split into warnings or hard blockers by whether their own cartridge's
                // response can proceed, deduplicated by id within each list.
                for (Identifiable item : response.getBlockingItems()) {
                    if (response.isCanProceed()) {
                        if (warningItemIds.add(item.getId())) {
                            warningItems.add(item);
                        }
                    } else {
                        if (hardBlockingItemIds.add(item.getId())) {
                            hardBlockingItems.add(item);
                        }
                    }
                }
            }
            // Target jobs affected by freeing the whole selection are added as warnings only for a
            // proceeding selection of two or more cartridges.
            if (canProceed && cartridges.size() > 1) {
                for (Identifiable item : tapeBackupService.getTargetJobsAffectedByRemovingCartridges(cartridges)) {
                    if (warningItemIds.add(item.getId())) {
                        warningItems.add(item);
                    }
                }
            }
            // As in canErase, a blocked selection returns only hard blockers and its warnings are
            // discarded.
            List<Identifiable> items = canProceed ? warningItems : hardBlockingItems;
            return dtoHelperService.create(items, null).setCanProceed(canProceed);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void remove(Long... ids) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
        try {
            List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
            for (TapeCartridge cartridge : cartridges) {
                ValidationUtils.assertNotNull(cartridge, "common.no.item");
                // Only OFFLINE cartridges are removed; any other status is skipped silently, so a
                // mixed selection removes just its offline members.
                if (cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                    // The cartridge is fetched again by id and passed to the service rather than
                    // reusing the loop's instance.
                    tapeCartridgeService.remove(gr.get(TapeCartridge.class, cartridge.getId()));
                }
            }
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void rename(Long id, String newName) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotEmpty(newName, "common.error.empty.value", "newName");

        // This lookup and the uuid check run outside the try, so an unknown id or failed
        // validation is not wrapped; only TapeCartridgeServiceException from rename is.
        TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(id);

        // A cartridge that is not identified may only be renamed if it at least has a uuid.
        if (!cartridge.isIdentified()) {
            ValidationUtils.assertNotEmpty(cartridge.getUuid(), "common.error.empty.value", "uuid and barcode");
        }

        try {
            tapeCartridgeService.rename(id, newName);
        } catch (TapeCartridgeServiceException e) {
            throw new TapeCartridgeManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void cleanDrive(Long id, Integer toDriveIndex) throws TapeCartridgeManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(toDriveIndex, "common.error.empty.value", "toDriveIndex");
        try {
            // Built like load: the request is filled inside gr.read, then the asynchronous clean
            // is submitted after it returns.
            final CleanTapeCartridgeRequest request = new CleanTapeCartridgeRequest();
            gr.read(() -> {
                TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);

                request.setTapeCartridge(tapeCartridge);
                // The drive index is the drive to be cleaned with this cartridge, passed unchanged
                // from the caller.
                request.setToDriveIndex(toDriveIndex);
                request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            });
            tapeLibraryService.clean(request);
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    @RemotingApiMethod(killFile = true)
    @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
    public File createTapeReport(Integer clientTimeOffsetToUtc, Long... ids) throws TapeCartridgeManagementException {
        // Only null is rejected; an empty id array is passed through to the report request.
        ValidationUtils.assertNotNull(ids, "common.error.empty.value", "ids");
        try {
            // A missing client offset falls back to the offset of the zone from
            // DatetimeUtils.getCurrentDatetime() at the current instant, since Joda treats a null
            // instant as now.
            clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ?
                    DatetimeUtils.getCurrentDatetime().getZone().getOffset(null) : clientTimeOffsetToUtc;

            // The offset is in milliseconds; e.g. 7200000 gives a fixed UTC+02:00 zone, which the
            // report uses for its times.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);

            CreateTapeCartridgesReportRequest request = new CreateTapeCartridgesReportRequest(clientZone, ids);
            CreateTapeCartridgesReportResponse response = tapeCartridgeService.createTapeCartridgesReport(request);
            return response.getReport();
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    /**
     * Finds the device integration for a cartridge by loading it, converting its device's type to
     * TapeConstants.DEVICE_TYPE and using that as the key into the map of registered
     * TapeDeviceFacadeIntegration instances.
     */
    private TapeDeviceFacadeIntegration getDeviceIntegration(final Long id) throws TapeCartridgeManagementException {
        try {
            return (TapeDeviceFacadeIntegration) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
                    // The unchecked cast to T only compiles because the closure is generic; the
                    // caller casts the result back to TapeDeviceFacadeIntegration.
                    return (T) integrationLocatorService.getIntegrations(TapeDeviceFacadeIntegration.class)
                            .get(DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, tapeCartridge.getDevice().getType()));
                }
            });
        } catch (Throwable t) {
            throw new TapeCartridgeManagementException(t);
        }
    }

    /**
     * Turns data-mining result rows into DTOs in the same order, reloading each cartridge by its
     * id; every failure becomes a TapeCartridgeServiceException, which getCartridges wraps again.
     */
    private List<TapeCartridgeDto> toDtos(List<TapeCartridgeResultTransformer> results)
            throws TapeCartridgeServiceException {
        try {
            List<TapeCartridgeDto> toList = new ArrayList<>(results.size());
            for (TapeCartridgeResultTransformer result : results) {
                TapeCartridge cartridge = gr.get(TapeCartridge.class, result.getId());
                TapeCartridgeDto dto = tapeCartridgeDtoConverter.toDto(cartridge);
                toList.add(dto);
            }
            return toList;
        } catch (Exception e) {
            throw new TapeCartridgeServiceException(e);
        }
    }

    /**
     * Scans the given cartridges in sortByMultipleDevices order, sending each ONLINE one to its
     * device integration; cartridges in any other status are skipped without error.
     */
    private void scanAll(List<TapeCartridge> cartridges) throws TapeCartridgeManagementException,
            TapeDeviceManagementException {
        List<TapeCartridge> sortedCartridges = tapeCartridgeService.sortByMultipleDevices(cartridges);
        for (TapeCartridge cartridge: sortedCartridges) {
            // A null entry, e.g. from an id that no longer exists, fails this assertion and stops
            // the loop, so later cartridges in the order are not scanned.
            ValidationUtils.assertNotNull(cartridge, "common.no.item");
            if (cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE) {
                // The integration is resolved per cartridge, which reloads the cartridge by id for
                // each scan.
                getDeviceIntegration(cartridge.getId()).scanCartridge(cartridge.getId());
            }
        }
    }
}
