/*
 * Manages a single stored malware scan configuration and the schedule properties it refers to.
 * save builds or loads the configuration inside a resolver write and copies the request's values
 * onto it. It resolves the scan server and schedule by id and refuses to create a second
 * configuration. After the write it reloads the scan schedule. Other methods read the
 * configuration, save or read schedule properties, check whether scanning after backup is on, and
 * reset the stored configuration to defaults.
 */
package com.company.product.services.ransomware.configuration.core;

import com.company.product.api.services.ransomware.configuration.RansomwareScanConfigurationException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.configuration.core.call.SaveRansomwareScanConfigurationRequest;
import com.company.product.services.ransomware.configuration.core.call.SaveRansomwareScanSchedulePropertiesRequest;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanScheduleProperties;
import com.company.product.services.ransomware.configuration.core.operation.ReloadRansomwareScanScheduleOperation;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RansomwareScanConfigurationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ScanServerService scanServerService;

    @Autowired
    private ReloadRansomwareScanScheduleOperation reloadRansomwareScanScheduleOperation;

    /**
     * Get singelton system ransomeare scan configuration if exist
     *
     * @return If there's a ransomware scan configuration, then return it else null
     * @throws RansomwareScanConfigurationException
     */
    @Transactional(readOnly = true)
    public RansomwareScanConfiguration get() throws RansomwareScanConfigurationException {

        // Stays null when no row exists, which callers treat as "not configured".
        RansomwareScanConfiguration scanConfig = null;
        try {
            List<FilterCriterion> cris = new ArrayList<FilterCriterion>();
            // A NOT_NULL id filter matches every stored row; only the first is returned, and the
            // filter sets no order.
            cris.add(FilterCriterion.create("id", FilterCriterion.TYPE.NOT_NULL));
            List<RansomwareScanConfiguration> result = gr.getList(RansomwareScanConfiguration.class, Filter.create(cris)).getList();

            if (!result.isEmpty()) {
                scanConfig = result.get(0);
            }
        }
        catch (Exception e) {
            // Any read failure is wrapped, so callers see only
            // RansomwareScanConfigurationException.
            throw new RansomwareScanConfigurationException(e);
        }

        return scanConfig;
    }

    /**
     * Save ransomware scan configuration, collect transient info and populate into a ransomware scan configuration object. The ransomware scan configuration stores
     * settings information like state, scan mode, scan method, scan server, schedule, etc..
     *
     * @param request
     * @return Ransomware scan configuration id
     * @throws RansomwareScanConfigurationException
     */
    public Long save(final SaveRansomwareScanConfigurationRequest request) throws RansomwareScanConfigurationException {
        try {
            // A one-element array lets the anonymous closure hand the id back out, because
            // captured locals must be effectively final.
            final Long[] result = new Long[1];

            // Save ransomware scan configuration
            final RansomwareScanConfiguration configuration = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // A request is new when its id fails ValidationUtils.isValidId. A new one is
                    // refused while any configuration exists, which keeps the table to one row.
                    boolean isNew = !ValidationUtils.isValidId(request.getId());
                    if (isNew) {
                        RansomwareScanConfiguration existing = get();
                        if (existing != null) {
                            throw new RansomwareScanConfigurationException("Ransomware scan configuration is a singleton; existing configuration (id="
                                    + existing.getId() + ") must be updated rather than created.");
                        }
                    }

                    // For an update, the stored entity is loaded and every field set below is
                    // overwritten from the request.
                    RansomwareScanConfiguration ransomwareScanConfiguration = isNew ? new RansomwareScanConfiguration()
                            : gr.get(RansomwareScanConfiguration.class, request.getId());

                    // scan server
                    ScanServer scanServer = null;
                    // A null server id leaves scanServer null, so leaving it out of an update
                    // unlinks the stored server; the schedule id behaves the same way.
                    if (request.getScanServerId() != null) {
                        scanServer = scanServerService.getScanServer(request.getScanServerId());
                    }

                    // scan schedule
                    RansomwareScanScheduleProperties scheduleProperties = null;
                    if (request.getScheduleId() != null) {
                        scheduleProperties = getSchedule(request.getScheduleId());
                    }

                    ransomwareScanConfiguration.setId(request.getId())
                            .setState(DtoHelperService.convertTo(RansomwareScanConfiguration.STATE.class, request.getState()))
                            .setScanMode(DtoHelperService.convertTo(RansomwareScanConfiguration.SCAN_MODE.class, request.getScanMode()))
                            .setStartDate(request.getStartDate()).setEndDate(request.getEndDate())
                            .setScanMethod(DtoHelperService.convertTo(RansomwareScanConfiguration.SCAN_METHOD.class, request.getScanMethod()))
                            .setScanTimeOut(request.getScanTimeOut())
                            .setTriggerType(DtoHelperService.convertTo(RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.class, request.getTriggerType()))
                            .setScanServer(scanServer).setSchedule(scheduleProperties)
                            .setAutoRetryFailedSavepoints(request.getAutoRetryFailedSavepoints())
                            .setRetryInterval(request.getRetryInterval());

                    // New rows get only the added time and existing rows only the updated time;
                    // the other timestamp is left as it is.
                    DateTime now = DatetimeUtils.getCurrentDatetime();
                    if (isNew) {
                        ransomwareScanConfiguration.setAdded(now);
                    }
                    else {
                        ransomwareScanConfiguration.setUpdated(now);
                    }

                    // If the scan schedule is changed then clear the last scheduled run attempt.
                    if (request.isScheduleChanged()) {
                        ransomwareScanConfiguration.setLastScheduledRunAttempt(null);
                    }

                    gr.save(ransomwareScanConfiguration);

                    // Read after gr.save, so for a new row it is whatever id the save left on the
                    // entity.
                    result[0] = ransomwareScanConfiguration.getId();

                    return (T) ransomwareScanConfiguration;
                }
            });

            // The reload runs after the write closure has returned, so if it fails the
            // configuration stays saved, and the message carries its id.
            try {
                // Reset manual trigger or schedule
                reloadRansomwareScanScheduleOperation.run(configuration);
            }
            catch (Exception reloadFailure) {
                throw new RansomwareScanConfigurationException(
                        "Configuration saved (id=" + result[0] + ") but schedule reload failed; re-save the configuration to retry reload.",
                        reloadFailure);
            }

            return result[0];
        }
        catch (RansomwareScanConfigurationException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RansomwareScanConfigurationException(e);
        }
    }

    /**
     * Save schedule properties
     *
     * @param scheduleRequest
     * @return
     * @throws RansomwareScanConfigurationException
     */
    public Long saveSchedule(final SaveRansomwareScanSchedulePropertiesRequest scheduleRequest) throws RansomwareScanConfigurationException {
        try {
            final Long[] result = new Long[1];
            // The same one-element array passes the id out of the lambda.
            gr.write(() -> {
                Long id = scheduleRequest.getId();

                // The same new-versus-update rule as save; an update overwrites every schedule
                // field listed below.
                boolean isNew = !ValidationUtils.isValidId(id);

                RansomwareScanScheduleProperties scheduleProperties = isNew ? new RansomwareScanScheduleProperties()
                        : gr.get(RansomwareScanScheduleProperties.class, scheduleRequest.getId());

                // The request must carry a Schedule; its fields are copied one by one onto the
                // properties entity.
                Schedule schedule = scheduleRequest.getSchedule();
                scheduleProperties.setId(id).setEnabled(scheduleRequest.getEnabled()).setScheduleType(schedule.getType())
                        .setMonthlyEveryType(schedule.getMonthlyEveryType()).setDayOfWeek(schedule.getDayOfWeek())
                        .setDayOfMonth(schedule.getDayOfMonth()).setMonth(schedule.getMonth()).setStartTime(schedule.getStartTime())
                        .setEveryType(schedule.getEveryType()).setTimezone(schedule.getTimezone()).setOn(schedule.getOn()).setEvery(schedule.getEvery());

                DateTime now = DatetimeUtils.getCurrentDatetime();
                if (isNew) {
                    scheduleProperties.setAdded(now);
                }
                else {
                    scheduleProperties.setUpdated(now);
                }

                gr.save(scheduleProperties);

                result[0] = scheduleProperties.getId();
            });

            return result[0];
        }
        catch (Exception e) {
            throw new RansomwareScanConfigurationException(e);
        }
    }

    /**
     * Get schedule properties by id
     *
     * @param scheduleId
     * @return
     * @throws RansomwareScanConfigurationException
     */
    public RansomwareScanScheduleProperties getSchedule(Long scheduleId) throws RansomwareScanConfigurationException {
        try {
            // Any resolver failure is wrapped in RansomwareScanConfigurationException.
            return gr.get(RansomwareScanScheduleProperties.class, scheduleId);
        }
        catch (Exception e) {
            throw new RansomwareScanConfigurationException(e);
        }
    }

    /**
     * Check whether ransomware scan after backup is enabled for the given hypervisor and job type
     *
     * @param hvType
     * @param jobType
     * @return true if ransomware scan after backup is enabled else false
     */
    public boolean isRansomwareScanAfterBackupEnabled(CommonConstants.HvType hvType, Job.TYPE jobType) {
        // Checks run in order from cheapest to costliest: job type, then hypervisor support, and
        // only then the stored configuration; the first check that fails returns false.
        if (!RansomwareUtils.isRansomwareScanAfterBackupJobTypeSupported(jobType)) {
            return false;
        }

        if (!RansomwareUtils.isRansomwareScanSupported(hvType, null)) {
            return false;
        }

        return isScanAfterBackupEnable();
    }

    /**
     * Returns false when there is no configuration, when it is disabled, when the read fails, or
     * when the trigger type is anything but SCAN_AFTER_BACKUP; equals is called on the constant,
     * so a null trigger type also gives false.
     */
    public boolean isScanAfterBackupEnable() {
        try {
            RansomwareScanConfiguration config = get();
            if (config == null) {
                return false;
            }

            if (config.isEnabled()) {
                return RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_AFTER_BACKUP.equals(config.getTriggerType());
            }
            else {
                return false;
            }
        }
        catch (RansomwareScanConfigurationException e) {
            return false;
        }
    }

    /**
     * Revert back to default malware detection setting
     */
    public Long revertConfigToDefaultSetting() throws RansomwareScanConfigurationException {

        try {
            RansomwareScanConfiguration rswScanConfig = get();
            // With no stored configuration, nothing is created and null is returned.
            if (rswScanConfig == null) {
                return null;
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();

            // Resets state, mode, method, timeout, trigger, retry settings and the server and
            // schedule links to defaults or null; the id and added time are kept.
            rswScanConfig.setState(RansomwareScanConfiguration.STATE.DISABLED);
            rswScanConfig.setScanMode(RansomwareScanConfiguration.SCAN_MODE.SCAN_ALL_UNSCANNED);
            rswScanConfig.setScanMethod(RansomwareScanConfiguration.SCAN_METHOD.ANTIVIRUS_SCAN);
            rswScanConfig.setScanServer(null);
            rswScanConfig.setScanTimeOut(RansomwareScanConfiguration.SCAN_TIMEOUT_DEFAULT_VALUE);
            rswScanConfig.setTriggerType(RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_AFTER_BACKUP);
            rswScanConfig.setSchedule(null);
            rswScanConfig.setAutoRetryFailedSavepoints(RansomwareScanConfiguration.AUTO_RETRY_FAILED_SAVEPOINTS_DEFAULT_VALUE);
            rswScanConfig.setRetryInterval(RansomwareScanConfiguration.RETRY_INTERVAL_DEFAULT_VALUE);
            rswScanConfig.setUpdated(now);

            gr.save(rswScanConfig);

            return rswScanConfig.getId();
        }
        catch (Exception e) {
            throw new RansomwareScanConfigurationException(e);
        }
    }

}
