package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.utils.RenderingUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns jobs, their objects, options and schedules, and savepoints into the DTOs the UI gets.
 * <p>
 * Properties that have the same name on the model and on the DTO are copied by name: enums are
 * mapped by constant name, dates become milliseconds or text as the DTO needs, and properties
 * whose types do not fit are left unset. What needs more than that is filled in explicitly.
 */
@Service
public class JobDtoConversionService {

    private static final Log log = LogFactory.getLog(JobDtoConversionService.class);

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Map<Class<?>, Map<String, Method>> GETTERS = new ConcurrentHashMap<>();

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private SavepointService savepointService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    // Jobs.

    @Transactional(readOnly = true)
    public JobDto create(Job job) {
        if (job == null) {
            return null;
        }
        Job local = gr.reattach(job);
        JobDto dto = copyProperties(local, new JobDto(), "options", "objects", "schedules", "containers",
                "actions", "policyRuleGroup", "retentionPolicy");

        dto.setId(local.getId())
                .setName(local.getName())
                .setType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, local.getType()))
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, local.getHvType()))
                .setTargetStorageType(DtoHelperService.convertTo(ApiConstants.JOB_TARGET_STORAGE_TYPE.class, local.getTargetStorageType()))
                .setScheduleRetention(Boolean.TRUE.equals(local.getScheduleRetention()))
                .setPrioritySchedule(Boolean.TRUE.equals(local.getPrioritySchedule()))
                .setOriginalLocations(local.getOriginalLocations())
                .setMergeJobSlot(local.getMergeJobSlot());
        if (local.getGroup() != null) {
            dto.setGroupId(local.getGroup().getId());
        }

        if (local.getJobOptions() != null) {
            // The options carry the retention policy too: a save of the job as read back takes it from there.
            dto.setOptions(copyProperties(local.getJobOptions(), new JobOptionsDto())
                    .setRetentionPolicy(DtoHelperService.create(local.getJobOptions())));
            dto.setRetentionPolicy(DtoHelperService.create(local.getJobOptions()));
        }

        List<JobObjectDto> objects = new ArrayList<>();
        for (JobObject jobObject : local.getObjects()) {
            objects.add(create(jobObject));
        }
        dto.setObjects(objects.toArray(new JobObjectDto[0]));

        List<JobContainerDto> containers = new ArrayList<>();
        for (JobContainer container : local.getContainers()) {
            containers.add(create(container));
        }
        dto.setContainers(containers.toArray(new JobContainerDto[0]));

        List<ScheduleDto> schedules = new ArrayList<>();
        for (JobScheduleProperties schedule : local.getJobSchedules()) {
            schedules.add(DtoHelperService.createFromJobSchedule(schedule, true));
        }
        dto.setSchedules(schedules.toArray(new ScheduleDto[0]));

        // Each site recovery action with its options and items, as the job's own; its details come from the
        // management integration of its hv type.
        List<SiteRecoveryActionDto> actions = new ArrayList<>();
        for (SiteRecoveryAction action : local.getActions()) {
            SiteRecoveryActionDto actionDto = copyProperties(action, new SiteRecoveryActionDto())
                    .setOptions(copyProperties(action.getOptions(), new JobOptionsDto()))
                    .setObjects(action.getObjects().stream().map(this::create).toArray(JobObjectDto[]::new))
                    .setContainers(action.getContainers().stream().map(this::create)
                            .toArray(JobContainerDto[]::new));
            integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(action.getHvType())
                    .createSiteRecoveryActionDetailsDto(action, actionDto);
            actions.add(actionDto);
        }
        dto.setActions(actions.toArray(new SiteRecoveryActionDto[0]));
        return dto;
    }

    /**
     * A container saved without targets comes back without, as the save takes it again: the targets' checks refuse an empty list.
     */
    private JobContainerDto create(JobContainer container) {
        JobContainerDto dto = copyProperties(container, new JobContainerDto());
        return dto.getTargetVid() != null && dto.getTargetVid().length == 0 ? dto.setTargetVid(null) : dto;
    }

    public JobObjectDto create(JobObject jobObject) {
        JobObjectDto dto = copyProperties(jobObject, new JobObjectDto(), "mappings");
        dto.setId(jobObject.getId());
        // the object keeps its container when saved back, so that the ICT still finds it there
        dto.setParentContainerSourceVid(jobObject.getParentContainer() == null ? null : jobObject.getParentContainer().getSourceVid());
        List<ComponentMappingDto> mappings = new ArrayList<>();
        if (jobObject.getComponentMappings() != null) {
            for (ComponentMapping mapping : jobObject.getComponentMappings()) {
                mappings.add(copyProperties(mapping, new ComponentMappingDto()));
            }
        }
        dto.setMappings(mappings.toArray(new ComponentMappingDto[0]));
        return dto;
    }

    /**
     * The schedules of the given jobs, other than the excluded one, that can start runs: the
     * enabled ones.
     */
    @Transactional(readOnly = true)
    public List<ScheduleDto> getEffectiveSchedules(Long excludeJobId, Long[] idList) {
        List<ScheduleDto> result = new ArrayList<>();
        if (idList == null) {
            return result;
        }
        for (Long id : idList) {
            if (id == null || Objects.equals(id, excludeJobId)) {
                continue;
            }
            Job job = gr.get(Job.class, id);
            if (job == null) {
                continue;
            }
            for (JobScheduleProperties schedule : job.getJobSchedules()) {
                if (Boolean.TRUE.equals(schedule.getEnabled())) {
                    result.add(DtoHelperService.createFromJobSchedule(schedule, true));
                }
            }
        }
        return result;
    }

    // Savepoints.

    public SavepointMetadataDto create(SavepointMetadata metadata) {
        return metadata == null ? null : copyProperties(metadata, new SavepointMetadataDto());
    }

    /**
     * The savepoint as lists of savepoints show it. The expiration reference is the time that
     * expiration dates are compared with: for repositories whose clock is ahead or behind, not now.
     */
    public SavepointDto create(Savepoint savepoint, boolean accessible, DateTime now, DateTime expirationReference,
                               ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType) {
        if (savepoint == null) {
            return null;
        }
        SavepointDto dto = copyProperties(savepoint, new SavepointDto(), "added", "hasExpired",
                "immutableSavepoint", "accessible", "repositoryDataStorageType", "checkedDate", "originalId");
        DateTime reference = expirationReference != null ? expirationReference : now;
        boolean expired = savepoint.getExpirationDate() != null && reference != null
                && savepoint.getExpirationDate().isBefore(reference);
        dto.setId(savepoint.getId())
                .setAccessible(accessible)
                .setRepositoryDataStorageType(repositoryDataStorageType)
                .setAdded(RenderingUtils.prettyDate(savepoint.getCreated(), DATE_FORMAT))
                .setCheckedDate(savepoint.getChecked() == null ? null : RenderingUtils.prettyDate(savepoint.getChecked(), DATE_FORMAT))
                .setHasExpired(expired)
                .setImmutableSavepoint(savepointService.isImmutableSavepoint(savepoint, now != null ? now : DateTime.now()));
        return dto;
    }

    // Copying by property name.

    /**
     * Sets every property of the target from the property of the same name of the source, where
     * the value can be converted. The excluded properties are left alone.
     */
    public static <T> T copyProperties(Object source, T target, String... excluded) {
        if (source == null || target == null) {
            return target;
        }
        Map<String, Method> getters = getters(source.getClass());
        java.util.Set<String> skip = new java.util.HashSet<>(java.util.Arrays.asList(excluded));
        for (Method setter : target.getClass().getMethods()) {
            String name = setter.getName();
            if (!name.startsWith("set") || name.length() < 4 || setter.getParameterCount() != 1
                    || Modifier.isStatic(setter.getModifiers())) {
                continue;
            }
            String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            if (skip.contains(property)) {
                continue;
            }
            Method getter = getters.get(property);
            if (getter == null) {
                continue;
            }
            try {
                Object value = getter.invoke(source);
                Object converted = convert(value, setter.getParameterTypes()[0]);
                if (converted != NO_VALUE) {
                    setter.invoke(target, converted);
                }
            } catch (Exception e) {
                log.debug("Property " + property + " not copied to " + target.getClass().getSimpleName() + ": " + e);
            }
        }
        return target;
    }

    private static final Object NO_VALUE = new Object();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? NO_VALUE : null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        if (type.isEnum() && value instanceof Enum) {
            try {
                return Enum.valueOf((Class<Enum>) type, ((Enum<?>) value).name());
            } catch (IllegalArgumentException e) {
                return NO_VALUE;
            }
        }
        if (type.isEnum() && value instanceof String) {
            try {
                return Enum.valueOf((Class<Enum>) type, (String) value);
            } catch (IllegalArgumentException e) {
                return NO_VALUE;
            }
        }
        if (type == String.class) {
            if (value instanceof Enum) {
                return ((Enum<?>) value).name();
            }
            if (value instanceof DateTime) {
                return RenderingUtils.prettyDate((DateTime) value, DATE_FORMAT);
            }
            if (value instanceof Number || value instanceof Boolean) {
                return value.toString();
            }
            return NO_VALUE;
        }
        if (value instanceof DateTime && boxed == Long.class) {
            return ((DateTime) value).getMillis();
        }
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number number = (Number) value;
            if (boxed == Long.class) return number.longValue();
            if (boxed == Integer.class) return number.intValue();
            if (boxed == Double.class) return number.doubleValue();
            if (boxed == Float.class) return number.floatValue();
            if (boxed == Short.class) return number.shortValue();
            return NO_VALUE;
        }
        if (type.isArray() && value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            Class<?> component = type.getComponentType();
            Object array = Array.newInstance(component, collection.size());
            int i = 0;
            for (Object element : collection) {
                Object converted = convert(element, component);
                if (converted == NO_VALUE) {
                    return NO_VALUE;
                }
                Array.set(array, i++, converted);
            }
            return array;
        }
        if (type.isArray() && value.getClass().isArray()) {
            Class<?> component = type.getComponentType();
            int length = Array.getLength(value);
            Object array = Array.newInstance(component, length);
            for (int i = 0; i < length; i++) {
                Object converted = convert(Array.get(value, i), component);
                if (converted == NO_VALUE) {
                    return NO_VALUE;
                }
                Array.set(array, i, converted);
            }
            return array;
        }
        return NO_VALUE;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private static Map<String, Method> getters(Class<?> type) {
        return GETTERS.computeIfAbsent(type, key -> {
            Map<String, Method> result = new HashMap<>();
            for (Method method : key.getMethods()) {
                if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                        || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                String property = null;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                }
                if (property != null) {
                    result.putIfAbsent(Character.toLowerCase(property.charAt(0)) + property.substring(1), method);
                }
            }
            return result;
        });
    }
}
