/*
 * Resolves the host's time zone to one of the zone entries the application ships, and serves those
 * entries per locale as JSON. For a locale, a localized list of names is read from a classpath
 * JSON file, falling back to the en_US file, and its names are copied by id onto the entries of
 * the value list. The merged list is built once per locale and cached for later calls. Detection
 * first looks for an exact id match, then for an entry with the same raw UTC offset, using the
 * hemisphere to choose among entries that ask for it, and otherwise falls back to a fixed zone id.
 */
package com.company.product.services.i18n.core;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.model.TimezoneInfo;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.TimeZoneIds;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TimezoneManagementService implements TimezoneMultitenancyServiceAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Holds one merged list per locale, filled on the first request for that locale. It is a plain
     * HashMap, so it is read and written only inside the synchronized getTimezonesForLocale.
     */
    private final Map<Locale, List<TimezoneInfo>> cachedTimezoneInfoMap = new HashMap<>();

    private static final String TIMEZONES_WITH_NAME_PATH = "/misc/timezones_%s.json";
    private static final String TIMEZONES_WITH_VALUE_PATH = "/misc/timezones.json";

    private static final String SOUTHERN_HEMISPHERE = "s";
    private static final String NORTHERN_HEMISPHERE = "n";

    public String detectTimezone() {
        return detectTimezone(TimeZone.getDefault(), getTimezonesForLocale(Lang.getLocale()));
    }

    /**
     * Both inputs are passed in rather than read here, so a caller can supply any zone and list.
     * An empty list skips both searches and ends in the fallback and its warning.
     */
    String detectTimezone(TimeZone defaultTimezone, List<TimezoneInfo> timezoneInfos) {
        String hostTimezoneId = TimeZoneIds.normalize(defaultTimezone.getID());

        /*
            First try to check the exact match, otherwise check the timezones, with same rawOffset
         */
        TimezoneInfo timezoneInfo = timezoneInfos.stream()
                .filter(tz -> tz.getValue().equals(hostTimezoneId))
                .findFirst()
                .orElse(null);


        if (timezoneInfo != null) {
            return timezoneInfo.getValue();
        }
        /*
            if the timeZone is not found, try to use the rawOffsets to find the server timezone
         */

        String hemisphere = detectHemisphere(defaultTimezone);

        for (TimezoneInfo info : timezoneInfos) {
            // Entries store the raw offset in hours, which may be fractional, while TimeZone
            // reports milliseconds: 5.5 becomes 5.5 * 3600000 = 19800000. The cast truncates
            // toward zero.
            int offset = (int) (info.getRawOffset() * 3600000);
            if (offset != defaultTimezone.getRawOffset()) {
                continue;
            }

            // The first entry with a matching offset that does not ask for a hemisphere check wins
            // at once, so the order of entries in the file decides among zones that share an
            // offset.
            if (!info.isCheckHemisphere()) {
                timezoneInfo = info;
                break;
            }

            // When the host zone keeps the same offset all year, the hemisphere is null, and no
            // entry that needs a hemisphere check can match.
            if (hemisphere != null && hemisphere.equalsIgnoreCase(info.getHemisphere())) {
                timezoneInfo = info;
                break;
            }
        }

        if (timezoneInfo == null) {
            alerter.l7warn("services.timezone.cannot.detect", new Object[]{ "America/Los_Angeles" });
        }

        // The fallback id is the same value that getDefaultTimezone returns.
        return (timezoneInfo == null) ? "America/Los_Angeles" : timezoneInfo.getValue();
    }

    @Override
    public String getRawTimezoneList() {
        List<TimezoneInfo> timezoneInfos = getTimezonesForLocale(Lang.getLocale());

        return SerializationUtils.getSharedGsonInstance().toJson(timezoneInfos);
    }

    @Override
    public String getDefaultTimezone() {
        return "America/Los_Angeles";
    }

    /**
     * Any failure is logged and turns into an empty list, including a missing resource, whose
     * IllegalArgumentException is caught by the outer block. Callers therefore test for emptiness
     * and never see an exception.
     */
    private List<TimezoneInfo> loadTimezonesFromFile(String filePath) {
        try {
            try (InputStream inputStream = getClass().getResourceAsStream(filePath)) {
                if (inputStream == null) {
                    throw new IllegalArgumentException(Lang.get("services.timezone.file.not.found", new Object[]{filePath}));
                }

                String jsonContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                return SerializationUtils.getSharedGsonInstance().fromJson(jsonContent, new TypeToken<List<TimezoneInfo>>() {
                }.getType());
            }
        } catch (Exception e) {
            alerter.error(e.getMessage());
        }

        return Collections.emptyList();
    }

    private List<TimezoneInfo> loadAndMergeTimezones(Locale locale) {
        // The locale's toString forms the file name, so Locale.GERMANY reads
        // /misc/timezones_de_DE.json. An empty result, whether the file is missing or cannot be
        // parsed, falls back to /misc/timezones_en_US.json.
        List<TimezoneInfo> timeZonesWithName = loadTimezonesFromFile(String.format(TIMEZONES_WITH_NAME_PATH, locale));
        if (timeZonesWithName.isEmpty()) {
            timeZonesWithName = loadTimezonesFromFile(String.format(TIMEZONES_WITH_NAME_PATH, Locale.US.toString()));
        }

        List<TimezoneInfo> timezonesWithValue = loadTimezonesFromFile(TIMEZONES_WITH_VALUE_PATH);

        // Collectors.toMap throws IllegalStateException if two named entries share an id. That
        // exception is not caught here.
        Map<Integer, TimezoneInfo> timezoneMapById = timeZonesWithName.stream()
                .collect(Collectors.toMap(TimezoneInfo::getId, tz -> tz));

        // The value list is the result. Its entries take the localized name when an entry with the
        // same id has a non-null name, and otherwise keep the name they were parsed with.
        for (TimezoneInfo timezone : timezonesWithValue) {
            TimezoneInfo namedTimezone = timezoneMapById.get(timezone.getId());
            if (namedTimezone != null && namedTimezone.getName() != null) {
                timezone.setName(namedTimezone.getName());
            }
        }

        return timezonesWithValue;
    }

    /**
     * Synchronized so that two first requests for the same locale load and merge the files only
     * once. Callers receive the cached list itself, so all callers for a locale share one
     * instance.
     */
    public synchronized List<TimezoneInfo> getTimezonesForLocale(Locale locale) {
        if (!cachedTimezoneInfoMap.containsKey(locale)) {
            List<TimezoneInfo> timezoneInfoList = loadAndMergeTimezones(locale);
            cachedTimezoneInfoMap.put(locale, timezoneInfoList);
        }

        return cachedTimezoneInfoMap.get(locale);
    }

    private String detectHemisphere(TimeZone defaultTimezone) {
        DateTime now = DateTime.now();
        // This measures the offset at the start of 1 January and 1 July of the current year. For
        // example, a zone at +11h in January and +10h in July gives 39600000 > 36000000, so "s" is
        // returned.
        int januaryOffset = defaultTimezone.getOffset(now.withMonthOfYear(1).withDayOfMonth(1).withTimeAtStartOfDay().getMillis());
        int julyOffset = defaultTimezone.getOffset(now.withMonthOfYear(7).withDayOfMonth(1).withTimeAtStartOfDay().getMillis());

        // a larger offset in January means daylight saving time in January, i.e. the southern hemisphere
        return (januaryOffset == julyOffset) ? null : (januaryOffset > julyOffset) ? SOUTHERN_HEMISPHERE : NORTHERN_HEMISPHERE;
    }
}
