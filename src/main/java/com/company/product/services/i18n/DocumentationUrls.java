package com.company.product.services.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves links to the product documentation, localizing them to the
 * language of the current UI {@link com.company.product.services.i18n.Lang locale}.
 *
 * <p>English is the default language and is used without a language segment. Any other
 * language is selected by inserting a language segment right after the host:
 * {@code https://host/path} for English and {@code https://host/<lang>/path} for everything else.</p>
 *
 * <p>Locales are reduced to their language code, except where an override applies:
 * {@code zh_TW} is mapped to {@code zh-hant}.</p>
 *
 * <p>Absolute URLs (anything starting with {@code http://} or {@code https://}) get the
 * language segment inserted after their host. Relative paths are appended to the
 * caller-supplied base URL.</p>
 */
public final class DocumentationUrls {

    /** English is the default site language and is served without a locale segment. */
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Language segments that differ from the locale's language code, keyed by
     * {@code language_COUNTRY}.
     */
    private static final Map<String, String> LANGUAGE_CODE_OVERRIDES = new HashMap<>();

    static {
        // The key includes the country, so zh_TW gets zh-hant while other Chinese locales fall
        // back to the plain language code "zh".
        LANGUAGE_CODE_OVERRIDES.put("zh_TW", "zh-hant");
    }

    private DocumentationUrls() {
        // static helper
    }

    /**
     * Resolves {@code articlePath} against {@code baseUrl} for the current UI locale.
     *
     * @param baseUrl documentation root used when {@code articlePath} is relative
     * @param articlePath relative article path, or an absolute {@code http(s)} URL
     * @return the locale-resolved article URL
     */
    public static String resolveArticleUrl(String baseUrl, String articlePath) {
        return resolveArticleUrl(baseUrl, articlePath, Lang.getLocale());
    }

    /**
     * Resolves {@code articlePath} against {@code baseUrl} for the given locale.
     *
     * @param baseUrl documentation root used when {@code articlePath} is relative
     * @param articlePath relative article path, or an absolute {@code http(s)} URL
     * @param locale target locale; {@code null} yields the English site
     * @return the locale-resolved article URL
     */
    public static String resolveArticleUrl(String baseUrl, String articlePath, Locale locale) {
        String languageSegment = getLanguageSegment(locale);
        if (isAbsolute(articlePath)) {
            return insertLanguageSegment(articlePath, languageSegment);
        }
        // A null base becomes empty, and no separator is added to an empty base. The result then
        // starts with the language segment or the path.
        StringBuilder url = new StringBuilder(StringUtils.defaultString(baseUrl));
        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        if (!languageSegment.isEmpty()) {
            url.append(languageSegment).append('/');
        }
        // The path's leading slash is dropped so that it does not double the separator added
        // above.
        return url.append(StringUtils.removeStart(StringUtils.defaultString(articlePath), "/")).toString();
    }

    private static String getLanguageSegment(Locale locale) {
        if (locale == null) {
            return "";
        }
        // getCountry() is "" for a locale without a country, so its key ends in "_" and matches no
        // override.
        String override = LANGUAGE_CODE_OVERRIDES.get(locale.getLanguage() + "_" + locale.getCountry());
        if (override != null) {
            return override;
        }
        String language = locale.getLanguage();
        // An empty language, such as Locale.ROOT, is treated like English and gets no segment.
        return language.isEmpty() || DEFAULT_LANGUAGE.equals(language) ? "" : language;
    }

    private static String insertLanguageSegment(String url, String languageSegment) {
        if (languageSegment.isEmpty()) {
            return url;
        }
        int schemeEnd = url.indexOf("//") + 2;
        int hostEnd = url.indexOf('/', schemeEnd);
        return hostEnd < 0
                ? url + '/' + languageSegment
                : url.substring(0, hostEnd) + '/' + languageSegment + url.substring(hostEnd);
    }

    private static boolean isAbsolute(String path) {
        // Matching ignores case. A null path is not absolute and is resolved against the base.
        return StringUtils.startsWithIgnoreCase(path, "http://")
                || StringUtils.startsWithIgnoreCase(path, "https://");
    }
}
