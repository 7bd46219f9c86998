/*
 * Exposes the ransomware scan configuration to remote API callers and translates between API DTOs
 * and the service's request and model types. Reads go through a read-only transaction that builds
 * a DTO from the stored configuration plus two environment flags. Saves first compare the incoming
 * schedule with the stored one, then persist the schedule, then persist the configuration with
 * that schedule's id and the change flag. A recovery-point check converts the status enum and
 * delegates to the backup object service.
 */
package com.company.product.services.ransomware.configuration.facade;

import com.company.product.api.constants.ApiConstants.EveryType;
import com.company.product.api.constants.ApiConstants.MonthlyEveryType;
import com.company.product.api.constants.ApiConstants.RANSOMWARE_SCAN_CONFIGURATION_STATE;
import com.company.product.api.constants.ApiConstants.SCAN_METHOD;
import com.company.product.api.constants.ApiConstants.SCAN_MODE;
import com.company.product.api.constants.ApiConstants.SCAN_TRIGGER_TYPE;
import com.company.product.api.constants.ApiConstants.ScheduleType;
import com.company.product.api.services.ransomware.configuration.RansomwareScanConfigurationException;
import com.company.product.api.services.ransomware.configuration.RansomwareScanConfigurationManagement;
import com.company.product.api.services.ransomware.configuration.dto.RansomwareRecoveryPointsValidationDto;
import com.company.product.api.services.ransomware.configuration.dto.RansomwareScanConfigurationDto;
import com.company.product.api.services.scanserver.dto.ScanServerDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.facade.InventoryMiningService;
import com.company.product.services.ransomware.configuration.core.RansomwareScanConfigurationService;
import com.company.product.services.ransomware.configuration.core.call.SaveRansomwareScanConfigurationRequest;
import com.company.product.services.ransomware.configuration.core.call.SaveRansomwareScanSchedulePropertiesRequest;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanScheduleProperties;
import com.company.product.services.ransomware.run.RansomwareScanConstants;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;
import static com.company.product.services.core.facade.DtoHelperService.resolveScheduleMonth;
import static com.company.product.utils.ValidationUtils.assertNotNull;
import static com.company.product.utils.ValidationUtils.assertNullOrValidId;

/**
 * Remote facade for the management interface; the dependencies are field-injected, and no field is
 * final, so Lombok's required-args constructor takes no arguments.
 */
@Service
@RemotingApiAction(RansomwareScanConfigurationManagement.class)
@FieldDefaults(level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
public class RansomwareScanConfigurationFacade implements RansomwareScanConfigurationManagement {

    /**
     * Owns persistence of both the configuration and its schedule properties; every read and write
     * here goes through it.
     */
    @Autowired
    RansomwareScanConfigurationService ransomwareScanConfigurationService;

    /**
     * Supplies the discovered item type names used to decide whether a supported platform exists.
     */
    @Autowired
    InventoryMiningService inventoryMiningService;

    @Autowired
    BackupObjectService backupObjectService;

    /**
     * Used only to count stored scan servers for the availability flag.
     */
    @Autowired
    private GenericResolver gr;

    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_RANSOMWARE_CONFIGURATION")
    public RansomwareScanConfigurationDto get() throws RansomwareScanConfigurationException {
        // Any configuration exception from the service or from building the DTO is rewrapped, so
        // callers always see a fresh exception whose cause is the original.
        try {
            return toDto(ransomwareScanConfigurationService.get());
        } catch (RansomwareScanConfigurationException e) {
            throw new RansomwareScanConfigurationException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RANSOMWARE_CONFIGURATION")
    public Long save(RansomwareScanConfigurationDto dto) throws RansomwareScanConfigurationException {
        // Required-field checks run only for an ACTIVE configuration; any other state is saved
        // with whatever fields the DTO carries.
        if (dto.getState() == RANSOMWARE_SCAN_CONFIGURATION_STATE.ACTIVE) {
            assertNotNull(dto, "common.error.empty.value", new Object[]{"ransomwareScanConfigurationDto"});
            assertNullOrValidId(dto.getId(), "common.error.empty.value", new Object[]{"ransomwareScanConfigurationDto.id"});
            assertNotNull(dto.getState(), "common.error.empty.value", new Object[]{"ransomwareScanConfigurationDto.state"});
            assertNotNull(dto.getScanMode(), "common.error.empty.value", new Object[]{"ransomwareScanConfigurationDto.scanMode"});
            assertNotNull(dto.getScanMethod(), "common.error.empty.value", new Object[]{"ransomwareScanConfigurationDto.scanMethod"});
            assertNotNull(dto.getScanTimeOut(), "common.error.empty.value", new Object[]{"ransomwareScanConfigurationDto.scanTimeOut"});
            assertNotNull(dto.getTriggerType(), "common.error.empty.value", new Object[]{"ransomwareScanConfigurationDto.triggerType"});
        }

        Long scheduleId = null;
        ScheduleDto schedule = dto.getSchedule();
        // This must run before saveSchedule below, because it compares the incoming schedule with
        // the one still stored; once the schedule is saved the two would match. With no schedule
        // in the DTO the result is false, because reading the enabled flag of a null DTO throws
        // and the catch turns that into false.
        boolean isScheduleChanged = isScheduleChanged(schedule != null ? schedule.getId() : null, schedule);

        // Without a schedule in the DTO no schedule is written and scheduleId stays null in the
        // configuration request.
        if (schedule != null) {
            SaveRansomwareScanSchedulePropertiesRequest scheduleRequest =
                    new SaveRansomwareScanSchedulePropertiesRequest()
                            .setId(schedule.getId())
                            .setEnabled(schedule.getEnabled())
                            .setSchedule(DtoHelperService.create(schedule));
            scheduleId = ransomwareScanConfigurationService.saveSchedule(scheduleRequest);
        }

        SaveRansomwareScanConfigurationRequest request = new SaveRansomwareScanConfigurationRequest()
                                                                 .setId(dto.getId())
                                                                 .setState(dto.getState())
                                                                 .setScanMode(dto.getScanMode())
                                                                 .setStartDate(dto.getStartDate())
                                                                 .setEndDate(dto.getEndDate())
                                                                 .setScanMethod(dto.getScanMethod())
                                                                 .setScanServerId(dto.getScanServerId())
                                                                 .setScanTimeOut(dto.getScanTimeOut())
                                                                 .setTriggerType(dto.getTriggerType())
                                                                 .setScheduleChanged(isScheduleChanged)
                                                                 .setScheduleId(scheduleId)
                                                                 .setAutoRetryFailedSavepoints(dto.getAutoRetryFailedSavepoints())
                                                                 .setRetryInterval(dto.getRetryInterval());

        // Returns whatever id the service assigns or keeps for the configuration.
        return ransomwareScanConfigurationService.save(request);
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RANSOMWARE_CONFIGURATION")
    public Boolean isSelectedRecoveryPointValidForScan(RansomwareRecoveryPointsValidationDto dto) throws RansomwareScanConfigurationException {
        try {
            // The API status enum is mapped onto the savepoint model's enum by convertTo before
            // the range check.
            SavepointRansomwareScan.SCAN_STATUS scanStatus = convertTo(SavepointRansomwareScan.SCAN_STATUS.class,
                    dto.getScanStatus());
            return backupObjectService.isSelectedSavepointsValidToScan(dto.getId(), dto.getStartDate(), dto.getEndDate(), scanStatus);
        } catch (Exception e) {
            throw new RansomwareScanConfigurationException(e);
        }
    }

    private RansomwareScanConfigurationDto toDto(RansomwareScanConfiguration scanConfig) throws RansomwareScanConfigurationException {
        RansomwareScanConfigurationDto dto = new RansomwareScanConfigurationDto();
        // Both flags are set before the null check, so the UI still learns about supported
        // platforms and scan servers when no configuration has been saved yet.
        dto.setRansomwareSupportedPlatformDiscovered(shouldEnableExcludeScanLink());
        // True when at least one scan server exists, e.g. a count of 2 gives true and 0 gives
        // false.
        dto.setScanServerAvailable(gr.getInstanceCount(ScanServer.class).intValue() > 0);
        if (scanConfig == null) {
            return dto;
        }
        dto.setId(scanConfig.getId())
                .setState(convertTo(RANSOMWARE_SCAN_CONFIGURATION_STATE.class, scanConfig.getState()))
                .setScanMode(convertTo(SCAN_MODE.class, scanConfig.getScanMode()))
                .setStartDate(scanConfig.getStartDate())
                .setEndDate(scanConfig.getEndDate())
                .setScanMethod(convertTo(SCAN_METHOD.class, scanConfig.getScanMethod()))
                .setScanTimeOut(scanConfig.getScanTimeOut())
                .setTriggerType(convertTo(SCAN_TRIGGER_TYPE.class, scanConfig.getTriggerType()))
                .setAutoRetryFailedSavepoints(scanConfig.getAutoRetryFailedSavepoints())
                .setRetryInterval(scanConfig.getRetryInterval());

        // The server's id is read inside a closure run via runAsSystemNoException; only that id is
        // copied onto the result DTO.
        if (scanConfig.getScanServer() != null) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    ScanServerDto scanServerDto = new ScanServerDto()
                                                          .setId(scanConfig.getScanServer().getId())
                                                          .setName(scanConfig.getScanServer().getName());
                    dto.setScanServerId(scanServerDto.getId());
                    return null;
                }
            }.runAsSystemNoException();
        }

        // The stored trigger uses the model enum, so it is compared against the model's constant.
        // A schedule that is stored but not attached to a scheduled trigger is left out of the
        // DTO.
        if (RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_ON_SCHEDULE.equals(scanConfig.getTriggerType())
            && scanConfig.getSchedule() != null) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    RansomwareScanScheduleProperties schedule = scanConfig.getSchedule();
                    ScheduleDto scheduleDto = new ScheduleDto()
                                                      .setId(schedule.getId())
                                                      .setType(convertTo(ScheduleType.class, schedule.getScheduleType()))
                                                      .setMonthlyEveryType(convertTo(MonthlyEveryType.class, schedule.getMonthlyEveryType()))
                                                      .setDayOfWeek(schedule.getDayOfWeek())
                                                      .setDayOfMonth(schedule.getDayOfMonth())
                                                      .setMonth(resolveScheduleMonth(schedule.getScheduleType(), null, schedule.getMonth()))
                                                      .setStartTime(schedule.getStartTime())
                                                      .setEveryType(convertTo(EveryType.class, schedule.getEveryType()))
                                                      .setTimezone(schedule.getTimezone())
                                                      .setOn(schedule.getOn())
                                                      .setEvery(schedule.getEvery());
                    dto.setSchedule(scheduleDto);

                    return null;
                }
            }.runAsSystemNoException();
        }

        return dto;
    }

    /**
     * True when any supported platform type's enum name appears among the discovered item type
     * names; an empty discovery list gives false. Service failures are rethrown wrapped in a
     * configuration exception, which get() then wraps again.
     */
    private boolean shouldEnableExcludeScanLink() throws RansomwareScanConfigurationException {
        try {
            List<String> discoveryItemTypes = inventoryMiningService.getDiscoveryItemTypes();
            return RansomwareScanConstants.HV_TYPE_RANSOMWARE_SUPPORTED.stream()
                    .anyMatch(supported -> discoveryItemTypes.contains(supported.name()));
        } catch (Exception e) {
            throw new RansomwareScanConfigurationException(e);
        }
    }

    /**
     * Rebuilds the stored schedule in the same Schedule form that DtoHelperService.create produces
     * from the DTO, so the two can be compared with equals.
     */
    private boolean isScheduleChanged(Long scheduleId, ScheduleDto scheduleDto) {
        try {
            RansomwareScanScheduleProperties scheduleProperties =
                    ransomwareScanConfigurationService.getSchedule(scheduleId);
            Schedule oldSchedule = DtoHelperService.
                    createFromRansomwareScanSchedule(null, null, null, scheduleProperties);
            Schedule newSchedule = DtoHelperService.create(scheduleDto);
            // The enabled flag is checked first: stored true against incoming false is a change
            // even if every timing field matches. With equal flags, a difference in the rebuilt
            // schedules also counts. When no old schedule can be rebuilt, only the flags are
            // compared.
            return (!scheduleProperties.getEnabled().equals(scheduleDto.getEnabled())) ||
                    (oldSchedule != null && !oldSchedule.equals(newSchedule));
        } catch (Throwable ignored) {
            // any failure while loading or comparing counts as unchanged
            return false;
        }
    }
}
