package com.company.product.services.i18n;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTimeZone;

/**
 * Renders values into the texts of messages, mails and logs.
 */
public final class RenderingUtils {

	private static final String ICON_PATH = "images/icons/%s/%s.png";

	/**
	 * The sizes of the icons, in pixels.
	 */
	public enum ICON_SIZE {
		SZ_16("16"),
		SZ_24("24"),
		SZ_32("32");

		private final String value;

		ICON_SIZE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private RenderingUtils() {
	}

	private static String iconPath(ICON_SIZE size, String name) {
		return String.format(ICON_PATH, size.getValue(), name);
	}

	/**
	 * The position of a state in an icon strip: 0 for a good state, 1 for a warning, 2 for an error or an item out of reach.
	 */
	private static int statePosition(Enum<?> state) {
		if (state == null) {
			return 0;
		}
		String name = state.name();
		if (name.contains("WARNING")) {
			return 1;
		}
		if (name.contains("ERROR") || name.contains("FAILED") || name.contains("INACCESSIBLE")) {
			return 2;
		}
		return 0;
	}

	/**
	 * The icon of an object of a job and its position for the state of the last run. The icon is the one the integration names for the
	 * vid, else the one of the object's sub type.
	 */
	public static ImmutablePair<String, Integer> getIconAndPos(ICON_SIZE size, String vid, Object subType, ApiConstants.JOB_OBJECT_STATE lastRunState,
			Function<String, String> iconNameFor) {
		String name = iconNameFor.apply(vid);
		if (name == null) {
			name = subType == null ? "vm" : subType.toString().toLowerCase(Locale.ENGLISH);
		}
		return new ImmutablePair<>(iconPath(size, name), statePosition(lastRunState));
	}

	/**
	 * The icon of a storage and its position for its state. The icon is the one the integration names for the vid, else the one of a
	 * storage at the location, when it has one.
	 */
	public static ImmutablePair<String, Integer> getStorageIconAndPos(ICON_SIZE size, String vid, Enum<?> state, Function<String, String> iconNameFor,
			Object location) {
		String name = iconNameFor.apply(vid);
		if (name == null) {
			name = location == null ? "storage" : "storage-location";
		}
		return new ImmutablePair<>(iconPath(size, name), statePosition(state));
	}

	/**
	 * The icon of a tape storage: a media pool, or a tape device of the given type.
	 */
	public static String getTapeTargetStorageIconPath(ICON_SIZE size, CommonConstants.TARGET_TAPE_STORAGE storage, Enum<?> deviceType) {
		if (storage == null || storage == CommonConstants.TARGET_TAPE_STORAGE.MEDIA_POOL || deviceType == null) {
			return iconPath(size, "tape-media-pool");
		}
		return iconPath(size, "tape-" + deviceType.name().toLowerCase(Locale.ENGLISH).replace('_', '-'));
	}

	/**
	 * The state of the last run of a job object, in the current language.
	 */
	public static String getRunStateDescription(ApiConstants.JOB_OBJECT_STATE state) {
		return state == null ? Lang.get("common.na") : Lang.get("common.job.object.state." + state.name().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * A one-line summary of the schedule in the current language: its kind, its name, and the item whose run triggers it. A schedule
	 * that is off gives an empty text.
	 */
	public static String renderSchedule(ScheduleDto schedule, Integer timezoneOffsetMs, String triggerItemName, boolean english) {
		if (schedule == null || schedule.getType() == null || schedule.getType() == ApiConstants.ScheduleType.NONE) {
			return "";
		}
		String key = "common.schedule.summary." + schedule.getType().name().toLowerCase(Locale.ENGLISH);
		String zone = timezoneOffsetMs == null ? "" : DateTimeZone.forOffsetMillis(timezoneOffsetMs).toString();
		return english ? Lang.getEnglish(key, schedule.getName(), triggerItemName, zone) : Lang.get(key, schedule.getName(), triggerItemName, zone);
	}

	public static String escapeHtml(String text) {
		return text == null ? null : StringEscapeUtils.escapeHtml4(text);
	}

	/**
	 * The text cut to at most maxLength characters, ending in "..." when cut.
	 */
	public static String ellipsis(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - 3)) + "...";
	}

	/**
	 * A secret for logs: "***" when it is set, "null" when it is not, so that only its presence shows.
	 */
	public static String obfuscate(String secret) {
		return secret == null ? "null" : "***";
	}

	/**
	 * The pattern, which may hold plural forms ("{0,plural,one{# item} other{# items}}"), formatted with the count in the current language.
	 */
	public static String pluralFormat(String pattern, Number count) {
		return new com.ibm.icu.text.MessageFormat(pattern, Lang.getLocale()).format(new Object[] { count });
	}

	/**
	 * The singular text for a count of one, the plural text otherwise.
	 */
	public static String pluralText(long count, String singular, String plural) {
		return count == 1 ? singular : plural;
	}

	/**
	 * The value, or "N/A" in the current language when it is null or empty.
	 */
	public static Object prettyEmpty(Object value) {
		if (value == null || value.toString().isEmpty()) {
			return Lang.toKey("common.na");
		}
		return value;
	}

	/**
	 * The items, one a line.
	 */
	public static String prettyList(Collection<?> items) {
		if (items == null || items.isEmpty()) {
			return "";
		}
		return items.stream().map(String::valueOf).collect(Collectors.joining("\n"));
	}

	/**
	 * The name of the unit in which backups are kept, in the current language: days, weeks, months or years.
	 */
	public static String renderKeepSavepointType(Enum<?> keepSavepointType) {
		return Lang.get("common.keep.savepoint.type." + keepSavepointType.name().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * The object as JSON.
	 */
	public static String serialize(Object object) {
		return SerializationUtils.getSharedGsonInstance().toJson(object);
	}
}
