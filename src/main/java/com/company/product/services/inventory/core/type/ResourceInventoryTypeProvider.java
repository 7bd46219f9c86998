package com.company.product.services.inventory.core.type;

import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportGroup;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The inventory types of the product itself ({@link ResourceConstants.TYPE}), which belong to no
 * hypervisor. A type without a listed model class resolves only by name or UUID.
 */
@Component
public class ResourceInventoryTypeProvider implements InventoryTypeProvider {

    private static final Map<ResourceConstants.TYPE, Class> CLASSES = new HashMap<>();

    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>();
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>();
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>();

    private static final Set<String> BACKUPS = Set.of(ResourceConstants.TYPE.BACKUP_OBJECT.getTypeName());

    static {
        CLASSES.put(ResourceConstants.TYPE.BACKUP_REPOSITORY, BackupRepository.class);
        CLASSES.put(ResourceConstants.TYPE.BACKUP_OBJECT, BackupObject.class);
        CLASSES.put(ResourceConstants.TYPE.BACKUP_OBJECT_PHY, GenericPluginBackupObject.class);
        CLASSES.put(ResourceConstants.TYPE.JOB, Job.class);
        CLASSES.put(ResourceConstants.TYPE.JOB_EXECUTION, JobExecution.class);
        CLASSES.put(ResourceConstants.TYPE.JOB_EXECUTION_STEP, JobExecutionStep.class);
        CLASSES.put(ResourceConstants.TYPE.JOB_OBJECT, JobObject.class);
        CLASSES.put(ResourceConstants.TYPE.CHILD_JOB_OBJECT, ChildJobObject.class);
        CLASSES.put(ResourceConstants.TYPE.SITE_RECOVERY_ACTION, SiteRecoveryAction.class);
        CLASSES.put(ResourceConstants.TYPE.LICENSE, License.class);
        CLASSES.put(ResourceConstants.TYPE.EVENT, Event.class);
        CLASSES.put(ResourceConstants.TYPE.GROUP, Group.class);
        CLASSES.put(ResourceConstants.TYPE.USER, User.class);
        CLASSES.put(ResourceConstants.TYPE.SAVEPOINT, Savepoint.class);
        CLASSES.put(ResourceConstants.TYPE.SAVEPOINT_DISK, Disk.class);
        CLASSES.put(ResourceConstants.TYPE.SAVEPOINT_NIC, Nic.class);
        CLASSES.put(ResourceConstants.TYPE.TRANSPORTER, TransporterHost.class);
        CLASSES.put(ResourceConstants.TYPE.TRANSPORTER_POOL, TransporterPool.class);
        CLASSES.put(ResourceConstants.TYPE.TENANT, Tenant.class);
        CLASSES.put(ResourceConstants.TYPE.SUPPORT_BUNDLE, SupportBundle.class);
        CLASSES.put(ResourceConstants.TYPE.CERTIFICATE, Certificate.class);
        CLASSES.put(ResourceConstants.TYPE.CREDENTIAL, Credential.class);
        CLASSES.put(ResourceConstants.TYPE.RE_IP_RULE, ReIpRule.class);
        CLASSES.put(ResourceConstants.TYPE.NETWORK_MAPPING, NetworkMapping.class);
        CLASSES.put(ResourceConstants.TYPE.SCAN_SERVER, ScanServer.class);
        CLASSES.put(ResourceConstants.TYPE.AUTO_UPDATE_EXECUTION, AutoUpdateExecution.class);
        CLASSES.put(ResourceConstants.TYPE.ROLE, Role.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_DEVICE, TapeDevice.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY, TapeLibrary.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY_CHANGER, TapeLibraryChanger.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY_DRIVE, TapeLibraryDrive.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY_SLOT, TapeLibrarySlot.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_CARTRIDGE, TapeCartridge.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_LOCATION, TapeLocation.class);
        CLASSES.put(ResourceConstants.TYPE.TAPE_MEDIA_POOL, TapeMediaPool.class);
        CLASSES.put(ResourceConstants.TYPE.MONITORING_REPORT, MonitoringReport.class);
        CLASSES.put(ResourceConstants.TYPE.MONITORING_REPORT_GROUP, MonitoringReportGroup.class);
        CLASSES.put(ResourceConstants.TYPE.ACTIVITY, Activity.class);
        CLASSES.put(ResourceConstants.TYPE.SELF_BACKUP_OPTIONS, SelfBackupOptions.class);

        for (ResourceConstants.TYPE type : ResourceConstants.TYPE.values()) {
            Class clazz = CLASSES.get(type);
            TypeInfo typeInfo = TypeInfo.construct(type, clazz,
                    "name." + type.name().toLowerCase().replace('_', '.'), CommonConstants.HvType.NONE);
            if (clazz != null) {
                CLASS_TO_INFO.put(clazz, typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        InventoryTypeService.addProvider(new ResourceInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public String resolveSubType(Class clazz, Object object) {
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        TypeInfo typeInfo = TYPE_NAME_TO_INFO.get(typeName);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // The disks and NICs of a recovery point are what recovery jobs map to their targets.
        switch (typeClass) {
            case BACKUP:
                return BACKUPS;
            case VIRTUAL_DISK:
                return ResourceConstants.VIRTUAL_DISKS;
            case VIRTUAL_NIC:
                return ResourceConstants.VIRTUAL_NICS;
            default:
                return Collections.emptySet();
        }
    }
}
