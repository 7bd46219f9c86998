/*
 * Holds the full backup schedule for a job run: the settings type, plus optional day of week, day
 * of month and every-N-runs values. It also records which one setting, if any, was filled with a
 * default and the value used. asStored builds an instance with no default recorded, and
 * hasAppliedDefault reports whether one was.
 */
package com.company.product.services.job.run.processing.service.backupMode;

import com.company.product.services.job.management.core.model.JobOptions;

/**
 * Full backup run settings including information about an applied default setting.
 */
public class FullBackupRunSettings {

    /**
     * Each constant pairs the field name it stands for with a localization token.
     */
    public enum SETTING {
        /**
         * Has no localization token, so getL7Token returns null for this constant and callers must
         * handle that.
         */
        RUN_SETTINGS_TYPE("fullBackupRunSettingsType", null),
        DAY_OF_WEEK("fullBackupDayOfWeek", "notification.joex147.setting.dayOfWeek"),
        DAY_OF_MONTH("fullBackupDayOfMonth", "notification.joex147.setting.dayOfMonth"),
        JOB_RUN_NUMBER("fullBackupEveryJobRuns", "notification.joex147.setting.jobRunNumber");

        private final String fieldName;
        private final String l7Token;

        SETTING(String fieldName, String l7Token) {
            this.fieldName = fieldName;
            this.l7Token = l7Token;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getL7Token() {
            return l7Token;
        }
    }

    private final JobOptions.RUN_SETTINGS_TYPE type;
    private final Integer dayOfWeek;
    private final Integer dayOfMonth;
    private final Integer everyJobRuns;

    /**
     * Null when no default was applied; the value used is held separately in appliedDefaultValue.
     */
    private final SETTING appliedDefaultSetting;
    private final Integer appliedDefaultValue;

    public FullBackupRunSettings(JobOptions.RUN_SETTINGS_TYPE type,
                                 Integer dayOfWeek,
                                 Integer dayOfMonth,
                                 Integer everyJobRuns,
                                 SETTING appliedDefaultSetting,
                                 Integer appliedDefaultValue)
    {
        this.type = type;
        this.dayOfWeek = dayOfWeek;
        this.dayOfMonth = dayOfMonth;
        this.everyJobRuns = everyJobRuns;
        this.appliedDefaultSetting = appliedDefaultSetting;
        this.appliedDefaultValue = appliedDefaultValue;
    }

    /**
     * Passes null for both default fields, so hasAppliedDefault is false for the result.
     */
    public static FullBackupRunSettings asStored(JobOptions.RUN_SETTINGS_TYPE type,
                                                 Integer dayOfWeek,
                                                 Integer dayOfMonth,
                                                 Integer everyJobRuns)
    {
        return new FullBackupRunSettings(type, dayOfWeek, dayOfMonth, everyJobRuns, null, null);
    }

    public JobOptions.RUN_SETTINGS_TYPE getType() {
        return type;
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public Integer getEveryJobRuns() {
        return everyJobRuns;
    }

    public SETTING getAppliedDefaultSetting() {
        return appliedDefaultSetting;
    }

    public Integer getAppliedDefaultValue() {
        return appliedDefaultValue;
    }

    /**
     * Checks only the setting and not appliedDefaultValue, so a setting given with a null value
     * still counts as applied.
     */
    public boolean hasAppliedDefault() {
        return appliedDefaultSetting != null;
    }
}
