package com.company.product.api.licensing;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Reads the properties of licenses and converts the units that licenses count into workloads.
 */
public final class LicensingUtils {

	/**
	 * The physical workstations that count as one workload.
	 */
	private static final int WORKSTATIONS_PER_WORKLOAD = 3;

	/**
	 * The NAS bytes that count as one workload: 500 GiB.
	 */
	private static final long NAS_BYTES_PER_WORKLOAD = 500L * 1024 * 1024 * 1024;

	private LicensingUtils() {
	}

	/**
	 * The value of the property, converted to the type of the default, or the default when the license does not set it. The properties
	 * may be keyed by the property or by its name.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getProperty(Map<?, ?> properties, LicensingConstants.PROPERTY property, T defaultValue) {
		Object value = null;
		if (properties != null) {
			value = properties.containsKey(property) ? properties.get(property) : properties.get(property.toString());
		}
		if (value == null) {
			return defaultValue;
		}
		if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
			return (T) value;
		}
		String text = value.toString().trim();
		if (defaultValue instanceof Integer) {
			return (T) Integer.valueOf(text);
		}
		if (defaultValue instanceof Long) {
			return (T) Long.valueOf(text);
		}
		if (defaultValue instanceof Boolean) {
			return (T) Boolean.valueOf(text);
		}
		if (defaultValue instanceof Enum) {
			return (T) Enum.valueOf(((Enum<?>) defaultValue).getDeclaringClass().asSubclass(Enum.class), text);
		}
		return (T) text;
	}

	/**
	 * The type of a license from its raw type. A license whose raw type names no type, and that is in subscription mode, is a
	 * subscription; otherwise it is perpetual.
	 */
	public static LicensingConstants.TYPE resolveType(String rawType, Map<?, ?> properties) {
		if (rawType != null) {
			for (LicensingConstants.TYPE type : LicensingConstants.TYPE.values()) {
				if (type.name().equalsIgnoreCase(rawType.trim())) {
					return type;
				}
			}
		}
		return getProperty(properties, LicensingConstants.PROPERTY.SYS_SUBSCRIPTION_MODE, Boolean.FALSE)
				? LicensingConstants.TYPE.SUBSCRIPTION
				: LicensingConstants.TYPE.PERPETUAL;
	}

	/**
	 * The workloads that the physical workstations count as, rounded up; none for null.
	 */
	public static Integer convertPhysicalWorkstationsToWorkloads(Integer workstations) {
		if (workstations == null || workstations <= 0) {
			return 0;
		}
		return (workstations + WORKSTATIONS_PER_WORKLOAD - 1) / WORKSTATIONS_PER_WORKLOAD;
	}

	/**
	 * The workloads that the NAS bytes count as, rounded up or down; none for null.
	 */
	public static int convertNasToWorkloads(Long nasBytes, boolean roundUp) {
		if (nasBytes == null || nasBytes <= 0) {
			return 0;
		}
		long workloads = nasBytes / NAS_BYTES_PER_WORKLOAD;
		if (roundUp && nasBytes % NAS_BYTES_PER_WORKLOAD != 0) {
			workloads++;
		}
		return (int) workloads;
	}

	/**
	 * The workloads that the used NAS bytes take beyond what the NAS subscription covers.
	 */
	public static Integer calculateUsedNasWorkloads(Long usedNasBytes, Long subscriptionLimitBytes, boolean roundUp) {
		long used = usedNasBytes == null ? 0 : usedNasBytes;
		long covered = subscriptionLimitBytes == null ? 0 : subscriptionLimitBytes;
		return convertNasToWorkloads(Math.max(0, used - covered), roundUp);
	}

	/**
	 * Whether an import must check the maintenance end date of the license of the bundle: when the bundle was made under a license.
	 */
	public static boolean shouldEnforceMed(String licenseUuid) {
		return licenseUuid != null && !licenseUuid.isEmpty();
	}

	/**
	 * Whether the maintenance that ended at the date (epoch milliseconds) does not cover a product released at the release date.
	 */
	public static boolean isInvalidMed(Long maintenanceEndDate, DateTime releaseDate) {
		return maintenanceEndDate != null && releaseDate != null && releaseDate.isAfter(maintenanceEndDate);
	}
}
