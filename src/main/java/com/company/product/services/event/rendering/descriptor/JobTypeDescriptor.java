package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * How events name what a job of an activity on a platform works with: the job itself, its source
 * and target objects, disks, snapshots, storages and hosts. Each name is a message key; with
 * capitalized the key of the form that starts a sentence is used.
 */
public final class JobTypeDescriptor {

    private static final String CAPITALIZED = ".capitalized";

    private final EventConstants.ACTIVITY activity;
    private final String keyHvType;
    private final String keySourceObject;
    private final String keyTargetObject;
    private final String keyDisk;
    private final String keySnapshot;
    private final String keyStorage;
    private final String keyHost;

    public JobTypeDescriptor(EventConstants.ACTIVITY activity, String keyHvType, String keySourceObject, String keyTargetObject, String keyDisk,
                             String keySnapshot, String keyStorage, String keyHost) {
        this.activity = activity;
        this.keyHvType = keyHvType;
        this.keySourceObject = keySourceObject;
        this.keyTargetObject = keyTargetObject;
        this.keyDisk = keyDisk;
        this.keySnapshot = keySnapshot;
        this.keyStorage = keyStorage;
        this.keyHost = keyHost;
    }

    /**
     * This activity and platform with the objects (source, target, disk, snapshot, storage, host)
     * of the other descriptor.
     */
    public JobTypeDescriptor withObjectsOf(JobTypeDescriptor other) {
        return new JobTypeDescriptor(activity, keyHvType, other.keySourceObject, other.keyTargetObject, other.keyDisk, other.keySnapshot,
                other.keyStorage, other.keyHost);
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    /**
     * The job, as in "VMware backup job".
     */
    public I18nKey getName(boolean capitalized) {
        return key("services.event.descriptor.job." + activityKey(), capitalized, I18nKeyUtils.i18nKey("services.event.descriptor.hv." + keyHvType));
    }

    /**
     * The kind of job, as in "backup job".
     */
    public I18nKey getJobTypeName(boolean capitalized) {
        return key("services.event.descriptor.jobtype." + activityKey(), capitalized);
    }

    /**
     * What the job does, as in "backup".
     */
    public I18nKey getAction(boolean capitalized) {
        return key("services.event.descriptor.action." + activityKey(), capitalized);
    }

    public I18nKey getSourceObject(boolean capitalized) {
        return key(keySourceObject, capitalized);
    }

    public I18nKey getTargetObject(boolean capitalized) {
        return key(keyTargetObject, capitalized);
    }

    public I18nKey getSourceDisk(boolean capitalized) {
        return key(keyDisk, capitalized);
    }

    public I18nKey getSnapshot(boolean capitalized) {
        return key(keySnapshot, capitalized);
    }

    public I18nKey getStorage(boolean capitalized) {
        return key(keyStorage, capitalized);
    }

    public I18nKey getHost(boolean capitalized) {
        return key(keyHost, capitalized);
    }

    private String activityKey() {
        return activity.name().toLowerCase();
    }

    private static I18nKey key(String key, boolean capitalized, Object... arguments) {
        return I18nKeyUtils.i18nKey(capitalized ? key + CAPITALIZED : key, arguments);
    }
}
