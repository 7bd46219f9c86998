/*
 * Turns event message text into display text by finding brace-delimited tokens, parsing each
 * token's JSON-like body with a shared Gson instance, and splicing in rendered links, dates, bold
 * text or a multi-line details block. renderEventText is the entry point: replaceEventTokens scans
 * with TOKEN_PATTERN, renderEventToken picks a renderer by the token's type, and a failed parse
 * becomes null so the raw token is written back instead. The details block for a more-link token
 * is chosen by the runtime class of the event object or, for stored Event and DigestEvent rows, by
 * event name plus UTF-8 custom info JSON, and is built as fixed-width text tables or br-separated
 * lines. One escapeHtml flag is passed down the rendering calls, so plain text around and inside
 * tokens is escaped while template markup is not. The class also converts an HTML anchor to a CSV
 * link form and maps conditions and timestamp format names.
 */
package com.company.product.services.event.rendering.util;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.dto.DigestEvent;
import com.company.product.services.event.rendering.descriptor.ConditionDescriptor;
import com.company.product.services.i18n.DocumentationUrls;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AbstractSiteRecoveryMoreLinkEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr10;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr13;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr14;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr4;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr5;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr7;
import com.company.product.services.job.run.processing.service.script.events.AbstractJobActionFailureEvent;
import com.company.product.services.job.run.processing.service.script.events.JobActionFailureSkippedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPostActionFailedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPreActionFailedAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.ransomware.run.core.dto.RansomwareEventInfo;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Util class for rendering an event text.
 */
public class EventRenderingUtils {

    /**
     * One Gson instance is reused for every token and custom-info parse in this class; Gson
     * instances can be shared across threads.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Character cap used twice in renderPrePostActionFailure: first on the raw system error
     * output, then on the whole formatted message.
     */
    private static final int MAX_PRE_POST_ACTION_REASON_LENGTH = 255;

    /**
     * Case-sensitive marker that convertToHyperLink both checks for and splits on.
     */
    private static final String A_TAG_HTML = "<a href";
    /**
     * Group 1 is the double-quoted href value, which may not contain >, and group 2 is the anchor
     * text, matched lazily up to the first closing a tag.
     */
    private static final String HTML_A_TAG_PATTERN = "(?i)<a href=\"([^>]+)\">(.+?)</a>";

    // Matches tokens of the event, example of the token: {type: "weblink", url: "www.docs.example", text: "Link text"}
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{\\h*type:\\h*\"([^\"}\\v]+)\"[^}\\v]+\"\\h*\\}");

    /**
     * Replace event tokens in the provided text by creating a link for it.
     *
     * @param text        the text to be render
     * @param eventObject the object of the event
     * @param escapeHtml  true if HTML chars should be escaped
     * @return rendered text
     */
    public static String renderEventText(final String text, final Object eventObject, final boolean escapeHtml) {

        // Also re-entered from renderSiteRecoveryVerdicts with a null event object, so tokens
        // inside verdict reasons are rendered as well.
        return replaceEventTokens(text, eventObject, escapeHtml);
    }

    /**
     * Replaces matched tokens and uses cache map to prevent unnecessary rendering
     * of identical tokens.
     *
     * @param text        the text to be render
     * @param eventObject the object of the event. Can be null
     * @param escapeHtml  true if HTML chars should be escaped
     * @return rendered text
     */
    private static String replaceEventTokens(final String text, final Object eventObject, final boolean escapeHtml) {

        // A null text makes Pattern.matcher throw NullPointerException, so callers must pass a
        // string.
        final Matcher m = TOKEN_PATTERN.matcher(text);
        // The first find() doubles as a fast path: text without any token is returned whole,
        // escaped only if asked.
        if (!m.find()) {
            // no tokens to process
            return escapeHtml ? RenderingUtils.escapeHtml(text) : text;
        }

        // Output is rebuilt piece by piece so literal gaps can be escaped apart from replacements,
        // which already hold intended markup such as link tags and must not be escaped twice.
        final StringBuilder result = new StringBuilder(text.length());
        // last index where a substring from text will be taken for the result
        int last = 0;

        // move this map out of this method's scope if multiple texts will be processed one by one
        final Map<String, String> renderedByToken = new HashMap<>();
        // do-while because the guard above already consumed the first match; calling find() again
        // first would skip it.
        do {
            final String token = m.group();
            final String replacement;
            // The cache is keyed by the full token text, so two identical weblink tokens are
            // parsed once; containsKey is used rather than a null check on get because null is a
            // valid cached result.
            if (renderedByToken.containsKey(token)) {
                replacement = renderedByToken.get(token);
            } else {
                // group(1) is the type captured by TOKEN_PATTERN, e.g. weblink for the sample
                // token in the pattern comment.
                replacement = renderEventToken(m.group(1), token, eventObject, escapeHtml);
                // null is allowed as a cache value
                renderedByToken.put(token, replacement);
            }

            final String literal = text.substring(last, m.start());
            result.append(escapeIfHtml(literal, escapeHtml));
            // When rendering failed or the type is unknown, the original token text is kept and
            // escaped like ordinary text, so the reader still sees it.
            result.append(replacement != null ? replacement : escapeIfHtml(token, escapeHtml));

            // Move past the token so the next literal starts right after its closing brace.
            last = m.end();
        } while (m.find());

        // Trailing text after the last token; for the text a, a token, then b, this appends the
        // final b part.
        result.append(escapeIfHtml(text.substring(last), escapeHtml));
        return result.toString();
    }

    /**
     * Render event token.
     *
     * @param type        of the event token
     * @param token       to render
     * @param eventObject the object of the event
     * @param escapeHtml  true if HTML chars should be escaped
     * @return rendered token
     */
    private static String renderEventToken(final String type, final String token, final Object eventObject, final boolean escapeHtml) {

        // json and argument exceptions yield null, which the caller caches
        try {
            // Stays null for any type not listed below, which makes the caller keep the raw token.
            String replacement = null;
            // Types are compared case-insensitively, so HelpLink and helplink behave the same; the
            // help link ignores the token body and uses a fixed localized string.
            if (CommonConstants.EVENT_TOKEN.HELPLINK.getValue().equalsIgnoreCase(type)) {

                replacement = Lang.get("services.event.help.link");

            } else if (CommonConstants.EVENT_TOKEN.WEBLINK.getValue().equalsIgnoreCase(type)) {

                // escapeJson doubles backslashes and escapes quotes inside the text value first so
                // Gson can read the body; Gson's fromJson parses leniently, which accepts unquoted
                // keys such as type and url.
                final WebLink webLink = gson.fromJson(escapeJson(token), WebLink.class);
                // URL and text are escaped separately before being placed in the link template;
                // the template output itself is not escaped.
                replacement = Lang.get("services.event.link.template", escapeIfHtml(webLink.getUrl(), escapeHtml),
                        escapeIfHtml(webLink.getText(), escapeHtml));

            } else if (CommonConstants.EVENT_TOKEN.HELPCENTER.getValue().equalsIgnoreCase(type)) {

                final HelpCenterLink helpCenterLink = gson.fromJson(escapeJson(token), HelpCenterLink.class);
                // The token's url is an article reference resolved against the help center base
                // URL taken from the running product version.
                final String url = DocumentationUrls.resolveArticleUrl(VersionService.getProductVersion().getHelpCenterUrl(),
                        helpCenterLink.getUrl());
                replacement = Lang.get("services.event.link.template", escapeIfHtml(url, escapeHtml),
                        escapeIfHtml(helpCenterLink.getText(), escapeHtml));

            } else if (CommonConstants.EVENT_TOKEN.KNOWLEDGEBASE.getValue().equalsIgnoreCase(type)) {

                // Same steps as the help center case, but resolved against the knowledge base base
                // URL.
                final KnowledgeBaseLink knowledgeBaseLink = gson.fromJson(escapeJson(token), KnowledgeBaseLink.class);
                final String url = DocumentationUrls.resolveArticleUrl(VersionService.getProductVersion().getKnowledgeBaseUrl(),
                        knowledgeBaseLink.getUrl());
                replacement = Lang.get("services.event.link.template", escapeIfHtml(url, escapeHtml),
                        escapeIfHtml(knowledgeBaseLink.getText(), escapeHtml));

            } else if (CommonConstants.EVENT_TOKEN.MORELINK.getValue().equalsIgnoreCase(type)) {

                // The details block is framed by two CRLF pairs on each side so it stands apart
                // from the sentence; a JsonParseException raised while parsing custom info inside
                // renderMoreLink is caught below and leaves the token as it was.
                replacement = "\r\n\r\n" + renderMoreLink(eventObject, escapeHtml) + "\r\n\r\n";

            } else if (CommonConstants.EVENT_TOKEN.RELDAYS.getValue().equalsIgnoreCase(type)) {

                // The text field holds a millisecond count as a decimal string; a non-numeric
                // value makes Long.valueOf throw NumberFormatException, an
                // IllegalArgumentException, so the raw token is shown instead.
                final RelDays relDays = gson.fromJson(escapeJson(token), RelDays.class);
                replacement = com.company.product.utils.RenderingUtils.dateStrShortRelated(new DateTime(Long.valueOf(relDays.getText())))
                        .toString();

            } else if (CommonConstants.EVENT_TOKEN.ITEMLINK.getValue().equalsIgnoreCase(type)) {

                // Item and action links render only their text field, escaped; no link markup is
                // produced for them.
                final ItemLink itemLink = gson.fromJson(escapeJson(token), ItemLink.class);
                replacement = escapeIfHtml(itemLink.getText(), escapeHtml);

            } else if (CommonConstants.EVENT_TOKEN.ACTIONLINK.getValue().equalsIgnoreCase(type)) {

                final ActionLink actionLink = gson.fromJson(escapeJson(token), ActionLink.class);
                replacement = escapeIfHtml(actionLink.getText(), escapeHtml);

            } else if (CommonConstants.EVENT_TOKEN.TIMESTAMP.getValue().equalsIgnoreCase(type)) {

                final Timestamp timestamp = gson.fromJson(escapeJson(token), Timestamp.class);

                // Without a format the replacement stays null and the raw token is shown; the
                // format name must equal a DATE_FORMAT constant name, see
                // getTimestampFormatByName.
                if (timestamp.getFormat() != null) {
                    replacement = com.company.product.utils.RenderingUtils.prettyDate(new DateTime(timestamp.getText()),
                            getTimestampFormatByName(timestamp.getFormat()));
                }

            } else if (CommonConstants.EVENT_TOKEN.BOLDTEXT.getValue().equalsIgnoreCase(type)) {
                final BoldText boldText = gson.fromJson(escapeJson(token), BoldText.class);
                // The b tags are added unescaped in both modes, while the inner text follows
                // escapeHtml.
                replacement = "<b>" + escapeIfHtml(boldText.getText(), escapeHtml) + "</b>";
            }
            return replacement;
        } catch (JsonParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The one place where the escapeHtml flag is applied to a plain value.
     */
    private static String escapeIfHtml(final String value, final boolean escapeHtml) {

        return escapeHtml ? RenderingUtils.escapeHtml(value) : value;
    }

    /**
     * Cuts to maxLength before escaping, so an entity produced by escaping is never split;
     * StringUtils.left returns null for null input.
     */
    private static String truncateAndEscape(final String value, final int maxLength, final boolean escapeHtml) {
        return escapeIfHtml(StringUtils.left(value, maxLength), escapeHtml);
    }

    /**
     * Convert the first HTML anchor in the given message to the CSV hyper link format,
     * keeping the text before the anchor without any changes.
     *
     * @param errorMessage the message that may contain an HTML anchor
     * @return returns the error message with modified hyper link
     */
    public static String convertToHyperLink(final String errorMessage) {
        // Messages without the marker are returned unchanged.
        if (!errorMessage.contains(A_TAG_HTML)) {
            return errorMessage;
        }
        // Everything before the first anchor; for Failed. followed by an anchor and more words,
        // this is Failed. with its space, and the words after the anchor are not carried into the
        // result.
        final String error = errorMessage.split(A_TAG_HTML)[0];
        // Compiled on each call; only the first match is used because of the break below.
        final Pattern p = Pattern.compile(HTML_A_TAG_PATTERN);
        final Matcher m = p.matcher(errorMessage);
        String hyperLink = null;
        // Runs at most once because of the break, so it acts as an if on the first find().
        while (m.find()) {
            final String url = m.group(1);
            final String text = m.group(2);
            // For an anchor with href U and text Details, url is U and text is Details, which the
            // CSV link template combines.
            hyperLink = Lang.get("services.event.link.template.csv.format", url, text);
            break;
        }
        // The marker was present but the pattern did not match, for example with a single-quoted
        // href, so the message is returned unchanged.
        if (hyperLink == null) {
            return errorMessage;
        }
        return error.concat(hyperLink);
    }

    /**
     * Prepares a token for Gson: with a path like C:\dir in the text, the raw \d would be an
     * invalid JSON escape, so it becomes C:\\dir, which parses back to C:\dir.
     */
    private static String escapeJson(final String text) {
        // null and empty input pass through unchanged.
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        // Double each backslash so it survives JSON parsing
        final String escapedText = text.replace("\\", "\\\\");
        return escapeTextDoubleQuotes(escapedText);
    }

    /**
     * Escapes double quotes inside the text value of a token.
     */
    private static String escapeTextDoubleQuotes(final String text) {
        // The value is found by the literal delimiters comma, space, text, colon, space, quote and
        // quote, space, brace, so spacing must match exactly; a token ending in a quote directly
        // followed by the brace is left untouched.
        final String startText = ", text: \"";
        final String endText = "\" }";
        // substringsBetween returns null when no pair is found; only the first value found is
        // processed.
        final String[] contents = StringUtils.substringsBetween(text, startText, endText);
        if (contents != null && contents.length > 0) {
            final String content = contents[0];
            if (!StringUtils.isEmpty(content) && content.contains("\"")) {
                // Example: a text value of say "hi" followed by the closing delimiter is rewritten
                // with each inner quote preceded by a backslash.
                final String escapedContent = content.replace("\"", "\\\"");
                // String.replace swaps every occurrence of the content in the token, not only the
                // one inside the text field.
                return text.replace(content, escapedContent);
            }
        }
        return text;
    }

    /**
     * Persisted Event and DigestEvent rows are handled by name and custom info bytes, any other
     * object by its class; a null result, including for a null eventObject, falls back to the
     * generic localized more-link text.
     */
    private static String renderMoreLink(final Object eventObject, final boolean escapeHtml) {

        String text;
        if (eventObject instanceof Event) {
            final Event event = (Event) eventObject;
            // Custom info is stored as bytes and decoded as UTF-8 before JSON parsing; a null
            // stays null, which ends in the fallback text.
            final String customInfo = event.getCustomInfo() == null ? null : new String(event.getCustomInfo(), StandardCharsets.UTF_8);
            text = renderMoreLinkForEvent(event.getName(), customInfo, escapeHtml);

        } else if (eventObject instanceof DigestEvent) {
            final DigestEvent digestEvent = (DigestEvent) eventObject;
            final String name = digestEvent.getName();
            final String customInfo =
                    digestEvent.getCustomInfo() == null ? null : new String(digestEvent.getCustomInfo(), StandardCharsets.UTF_8);
            text = renderMoreLinkForEvent(name, customInfo, escapeHtml);

        } else {

            text = renderMoreLinkForEventObject(eventObject, escapeHtml);
        }

        if (text == null) {
            text = Lang.get("services.event.more.link");
        }

        return text;
    }

    /**
     * Dispatch by runtime class for live alarm objects; each branch reads verdicts or custom info
     * straight from the object, and an unlisted class or null returns null.
     */
    private static String renderMoreLinkForEventObject(final Object event, final boolean escapeHtml) {

        String text = null;
        if (event instanceof NoTransportersAvailableAlarm) {
            final List<TransporterDetectionResponse.Verdict> verdicts = ((NoTransportersAvailableAlarm) event).getVerdicts();
            text = renderTransporterListVerdicts(verdicts, escapeHtml);

        } else if (event instanceof NoTransporterToHostConnectionsAlarm) {
            final List<TransporterDetectionResponse.Verdict> verdicts = ((NoTransporterToHostConnectionsAlarm) event).getVerdicts();
            text = renderHostListVerdicts(verdicts, escapeHtml);

        } else if (event instanceof NoTransporterToHostConnectionAlarm) {
            final List<TransporterDetectionResponse.Verdict> verdicts = ((NoTransporterToHostConnectionAlarm) event).getVerdicts();
            text = renderHostListVerdicts(verdicts, escapeHtml);

        } else if (event instanceof NoTransporterToTransporterConnectionAlarm) {
            final List<TransporterDetectionResponse.Verdict> verdicts = ((NoTransporterToTransporterConnectionAlarm) event).getVerdicts();
            text = renderTransporterToTransporterVerdicts(verdicts, escapeHtml);

        } else if (event instanceof NoTransportersAvailableForVmAlarm) {
            final List<TransporterDetectionResponse.Verdict> verdicts = ((NoTransportersAvailableForVmAlarm) event).getVerdicts();
            text = renderTransporterListVerdicts(verdicts, escapeHtml);

        } else if (event instanceof JobActionFailureSkippedAlarm || event instanceof JobPreActionFailedAlarm
                || event instanceof JobPostActionFailedAlarm) {
            // The three job-action alarm classes are cast to AbstractJobActionFailureEvent to read
            // their custom info holder.
            text = renderPrePostActionFailure(((AbstractJobActionFailureEvent) event).getCustomInfoHolder(), escapeHtml);

        } else if (event instanceof AlarmSr4 || event instanceof AlarmSr5 || event instanceof AlarmSr7 || event instanceof AlarmSr10
                || event instanceof AlarmSr13 || event instanceof AlarmSr14) {
            // Site recovery alarms hold custom info as UTF-8 JSON bytes; when absent, text stays
            // null and the generic more-link text is used.
            final String customInfo = ((AbstractSiteRecoveryMoreLinkEvent) event).getCustomInfo() == null
                    ? null
                    : new String(((AbstractSiteRecoveryMoreLinkEvent) event).getCustomInfo(), StandardCharsets.UTF_8);
            if (customInfo != null) {
                final AbstractSiteRecoveryMoreLinkEvent.Custom custom =
                        gson.fromJson(customInfo, AbstractSiteRecoveryMoreLinkEvent.Custom.class);
                text = renderSiteRecoveryVerdicts(custom.getType(), custom.getVerdicts(), escapeHtml);
            }
        }
        return text;
    }

    /**
     * Name-based counterpart of renderMoreLinkForEventObject: the name, compared
     * case-insensitively, picks the Custom class the JSON is parsed into and the renderer that
     * runs; no custom info or an unknown name returns null.
     */
    private static String renderMoreLinkForEvent(final String name, final String customInfo, final boolean escapeHtml) {

        String text = null;
        if (customInfo != null) {
            // joex18 and joex24 parse into the two transporter-list Custom classes and share
            // renderTransporterListVerdicts, while joex19 and joex22 share renderHostListVerdicts.
            if ("joex18".equalsIgnoreCase(name)) {

                final NoTransportersAvailableAlarm.Custom custom =
                        gson.fromJson(customInfo, NoTransportersAvailableAlarm.Custom.class);
                text = renderTransporterListVerdicts(custom.getVerdicts(), escapeHtml);

            } else if ("joex19".equalsIgnoreCase(name)) {

                final NoTransporterToHostConnectionsAlarm.Custom custom =
                        gson.fromJson(customInfo, NoTransporterToHostConnectionsAlarm.Custom.class);
                text = renderHostListVerdicts(custom.getVerdicts(), escapeHtml);

            } else if ("joex22".equalsIgnoreCase(name)) {

                final NoTransporterToHostConnectionAlarm.Custom custom =
                        gson.fromJson(customInfo, NoTransporterToHostConnectionAlarm.Custom.class);
                text = renderHostListVerdicts(custom.getVerdicts(), escapeHtml);

            } else if ("joex23".equalsIgnoreCase(name)) {

                final NoTransporterToTransporterConnectionAlarm.Custom custom =
                        gson.fromJson(customInfo, NoTransporterToTransporterConnectionAlarm.Custom.class);
                text = renderTransporterToTransporterVerdicts(custom.getVerdicts(), escapeHtml);

            } else if ("joex24".equalsIgnoreCase(name)) {

                final NoTransportersAvailableForVmAlarm.Custom custom =
                        gson.fromJson(customInfo, NoTransportersAvailableForVmAlarm.Custom.class);
                text = renderTransporterListVerdicts(custom.getVerdicts(), escapeHtml);

            } else if ("joex111".equalsIgnoreCase(name) || "joex113".equalsIgnoreCase(name)
                    || "joex115".equalsIgnoreCase(name)) {

                // joex111, joex113 and joex115 all parse into
                // AbstractJobActionFailureEvent.Custom.
                final AbstractJobActionFailureEvent.Custom custom =
                        gson.fromJson(customInfo, AbstractJobActionFailureEvent.Custom.class);
                text = renderPrePostActionFailure(custom, escapeHtml);

            } else if ("error348".equalsIgnoreCase(name) || "error354".equalsIgnoreCase(name) || "mal02".equalsIgnoreCase(name)) {

                // Two JSON layouts share these names; the presence of the quoted key
                // infectedFileCount selects the RansomwareEventInfo layout.
                if (isRansomwareEventInfoFormat(customInfo)) {
                    final RansomwareEventInfo eventInfo = gson.fromJson(customInfo, RansomwareEventInfo.class);
                    text = renderRansomwareEventInfoSummary(eventInfo, escapeHtml);
                } else {
                    // otherwise the custom info is read as a scan log
                    final RansomwareScanLog scanLog = gson.fromJson(customInfo, RansomwareScanLog.class);
                    text = renderScanLogCustom(scanLog, escapeHtml);
                }

            } else if ("error365".equalsIgnoreCase(name)) {

                // Here the custom info is one JSON string, e.g. "vm-01" in quotes, wrapped into a
                // one-element list.
                final List<String> backupObjects = Collections.singletonList(gson.fromJson(customInfo, String.class));
                text = renderBackupObjectList(backupObjects, escapeHtml);

            } else if ("sr4".equalsIgnoreCase(name) || "sr5".equalsIgnoreCase(name) || "sr7".equalsIgnoreCase(name) || "sr10".equalsIgnoreCase(
                    name) || "sr13".equalsIgnoreCase(name) || "sr14".equalsIgnoreCase(name)) {

                // Same Custom type and renderer as the AlarmSr classes use in
                // renderMoreLinkForEventObject.
                final AbstractSiteRecoveryMoreLinkEvent.Custom custom =
                        gson.fromJson(customInfo, AbstractSiteRecoveryMoreLinkEvent.Custom.class);
                text = renderSiteRecoveryVerdicts(custom.getType(), custom.getVerdicts(), escapeHtml);
            }
        }
        return text;
    }

    private static String renderPrePostActionFailure(
            final AbstractJobActionFailureEvent.Custom customInfo,
            final boolean escapeHtml
    ) {
        // A missing holder, or one with neither reason nor system error, gets a fixed localized
        // message instead of an empty line.
        if (customInfo == null || (customInfo.getReason() == null && customInfo.getSystemErr() == null)) {
            return Lang.get("services.event.more.no.pre.post.custom.info");
        }

        // System error output is cut to 255 characters before formatting; StringUtils.left keeps
        // null as null, and the reason is not cut here.
        final String log = StringUtils.left(customInfo.getSystemErr(), MAX_PRE_POST_ACTION_REASON_LENGTH);

        final String result = Lang.get("services.event.more.pre.post.reason",
                com.company.product.utils.RenderingUtils.prettyEmpty(customInfo.getReason()),
                com.company.product.utils.RenderingUtils.prettyEmpty(log));
        // The assembled text is limited again to 255 with an ellipsis because the template and
        // reason add length, e.g. a 200-character reason plus a 255-character log; escaping comes
        // last so the limit counts raw characters.
        return escapeIfHtml(com.company.product.utils.RenderingUtils.ellipsis(result, MAX_PRE_POST_ACTION_REASON_LENGTH), escapeHtml);
    }

    /**
     * Builds a two-column text table of host name and address, one CRLF-terminated row per
     * verdict, then a blank line and a localized ICMP note; a null or empty list yields the
     * no-transporters message.
     */
    private static String renderHostListVerdicts(final List<TransporterDetectionResponse.Verdict> verdicts, final boolean escapeHtml) {
        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.NO_TRANSPORTERS");
        }
        final StringBuilder result = new StringBuilder(30);
        // Each column is left-aligned and padded to at least 40 characters; values are cut to 40
        // first, so a 50-character name shows its first 40.
        final String format = "%-40s| %-40s";
        String str = String.format(format, Lang.get("services.event.more.HOST"),
                Lang.get("services.event.more.ADDRESS"));
        result.append(str).append("\r\n");
        for (final TransporterDetectionResponse.Verdict verdict : verdicts) {
            // Host fields come from the t-prefixed getters; the name is escaped, the IP is only
            // truncated.
            str = String.format(format, truncateAndEscape(verdict.gettName(), 40, escapeHtml), StringUtils.left(verdict.gettIp(), 40));
            result.append(str).append("\r\n");
        }
        result.append("\r\n").
                append(Lang.get("services.event.more.ICMP")).
                append("\r\n");
        return result.toString();
    }

    /**
     * Four 20-character columns: source transporter and addresses from the s-prefixed getters,
     * target transporter and addresses from the t-prefixed getters, followed by the ICMP note.
     */
    private static String renderTransporterToTransporterVerdicts(final List<TransporterDetectionResponse.Verdict> verdicts, final boolean escapeHtml) {
        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.NO_TRANSPORTERS");
        }
        final StringBuilder result = new StringBuilder(30);
        final String format = "%-20s| %-20s| %-20s| %-20s";
        String str = String.format(format, Lang.get("services.event.more.S_TRANSPORTER"),
                Lang.get("services.event.more.ADDRESSES"),
                Lang.get("services.event.more.T_TRANSPORTER"),
                Lang.get("services.event.more.ADDRESSES"));
        result.append(str).append("\r\n");
        for (final TransporterDetectionResponse.Verdict verdict : verdicts) {
            str = String.format(format, truncateAndEscape(verdict.getsName(), 20, escapeHtml),
                    StringUtils.left(verdict.getsIp(), 20),
                    truncateAndEscape(verdict.gettName(), 20, escapeHtml),
                    StringUtils.left(verdict.gettIp(), 20));
            result.append(str).append("\r\n");
        }
        result.append("\r\n").
                append(Lang.get("services.event.more.ICMP")).
                append("\r\n");
        return result.toString();
    }

    /**
     * Same layout as the host table, but lists the s-prefixed name and IP under a transporter
     * header.
     */
    private static String renderTransporterListVerdicts(final List<TransporterDetectionResponse.Verdict> verdicts, final boolean escapeHtml) {
        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.NO_TRANSPORTERS");
        }
        final StringBuilder result = new StringBuilder(30);
        final String format = "%-40s| %-40s";
        String str = String.format(format, Lang.get("services.event.more.TRANSPORTER"),
                Lang.get("services.event.more.ADDRESS"));
        result.append(str).append("\r\n");
        for (final TransporterDetectionResponse.Verdict verdict : verdicts) {
            str = String.format(format, truncateAndEscape(verdict.getsName(), 40, escapeHtml),
                    StringUtils.left(verdict.getsIp(), 40));
            result.append(str).append("\r\n");
        }
        result.append("\r\n").
                append(Lang.get("services.event.more.ICMP")).
                append("\r\n");
        return result.toString();
    }

    /**
     * The first header cell is the custom type itself rather than a fixed label; rows have no
     * trailing ICMP note, and a null or empty list returns the generic empty message.
     */
    private static String renderSiteRecoveryVerdicts(
            final String type,
            final List<RunSiteRecoveryActionResponse.Verdict> verdicts,
            final boolean escapeHtml
    ) {
        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.empty");
        }
        final StringBuilder result = new StringBuilder(30);
        final String format = "%-40s| %-40s";
        String str = String.format(format, truncateAndEscape(type, 40, escapeHtml),
                Lang.get("services.event.more.error"));
        result.append(str).append("\r\n");
        for (final RunSiteRecoveryActionResponse.Verdict verdict : verdicts) {
            // Each reason goes through renderEventText with no event object, so tokens in reasons
            // become markup and escaping happens in that call; a more-link token there falls back
            // to the generic text because null matches no class.
            str = String.format(format, truncateAndEscape(verdict.getName(), 40, escapeHtml),
                    renderEventText(com.company.product.utils.RenderingUtils.prettyEmpty(verdict.getReason()),
                            null, escapeHtml));
            result.append(str).append("\r\n");
        }
        return result.toString();
    }

    /**
     * Single-column table of backup object names padded to 40 characters; the error365 case passes
     * a one-element list.
     */
    private static String renderBackupObjectList(final List<String> backupObjectNames, final boolean escapeHtml) {
        if (backupObjectNames == null || backupObjectNames.isEmpty()) {
            return Lang.get("services.event.more.NO_BACKUP_OBJECTS");
        }
        final StringBuilder result = new StringBuilder(30);
        final String format = "%-40s";
        String str = String.format(format, Lang.get("services.event.more.BACKUP_OBJECT"));
        result.append(str).append("\r\n");
        for (final String backupObjectName : backupObjectNames) {
            str = String.format(format, truncateAndEscape(backupObjectName, 40, escapeHtml));
            result.append(str).append("\r\n");
        }
        return result.toString();
    }

    /**
     * A text check on raw JSON rather than a parse: custom info containing the quoted key
     * infectedFileCount anywhere is treated as RansomwareEventInfo.
     */
    private static boolean isRansomwareEventInfoFormat(final String customInfo) {
        return customInfo != null && customInfo.contains("\"infectedFileCount\"");
    }

    /**
     * Unlike the table renderers, lines here are joined with br tags; each line is label, colon
     * and value padded to 40 characters, and null fields are skipped.
     */
    private static String renderRansomwareEventInfoSummary(final RansomwareEventInfo eventInfo, final boolean escapeHtml) {
        if (eventInfo == null) {
            return Lang.get("services.event.more.empty");
        }
        final StringBuilder result = new StringBuilder(100);
        final String format = "%s: %-40s";

        String scanServerInfo, antivirusInfo, countInfo, scanLogPathInfo;

        final String scanServerName = eventInfo.getScanServerName();
        final String avName = eventInfo.getAntivirusName();
        final Integer infectedFileCount = eventInfo.getInfectedFileCount();

        // A leading line break before the details
        result.append("<br/>");
        if (scanServerName != null) {
            scanServerInfo = String.format(format,
                    Lang.get("services.event.more.scanserver"),
                    escapeHtml ? RenderingUtils.escapeHtml(scanServerName) : scanServerName);
            result.append(scanServerInfo).append("<br/>");
        }

        if (avName != null) {
            antivirusInfo = String.format(format,
                    Lang.get("services.event.more.antivirus"),
                    escapeHtml ? RenderingUtils.escapeHtml(avName) : avName);
            result.append(antivirusInfo).append("<br/>");
        }

        // A count of zero or null is left out, so a scan with no infections shows no count line.
        if (infectedFileCount != null && infectedFileCount > 0) {
            countInfo = String.format(format,
                    Lang.get("services.event.more.infected.files"),
                    infectedFileCount);
            result.append(countInfo).append("<br/>");
        }

        final String scanLogPath = eventInfo.getScanLogPath();
        if (scanLogPath != null) {
            scanLogPathInfo = String.format(format,
                    Lang.get("services.event.more.scan.log.path"),
                    escapeHtml ? RenderingUtils.escapeHtml(scanLogPath) : scanLogPath);
            result.append(scanLogPathInfo).append("<br/>");
        }

        return result.toString();
    }

    /**
     * Scan-log counterpart: server and antivirus lines are always written, even with null values,
     * and the third line shows the scan log path when present, otherwise the size of the infected
     * files list.
     */
    private static String renderScanLogCustom(final RansomwareScanLog scanLog, final boolean escapeHtml) {
        if (scanLog == null) {
            return Lang.get("services.event.more.empty");
        }
        final StringBuilder result = new StringBuilder(30);
        final String format = "%s: %-40s";

        String scanServerInfo, antivirusInfo, otherInfo;

        final String scanServerName = scanLog.getScanServerName();
        final String avName = scanLog.getAntivirusName();
        final String scanLogPath = scanLog.getScanLogPath();
        final int numberOfInfectedFiles = scanLog.getInfectedFiles().size();

        // A leading line break before the details
        result.append("<br/>");
        scanServerInfo = String.format(format,
                Lang.get("services.event.more.scanserver"),
                escapeHtml ? RenderingUtils.escapeHtml(scanServerName) : scanServerName);
        result.append(scanServerInfo).append("<br/>");

        antivirusInfo = String.format(format,
                Lang.get("services.event.more.antivirus"),
                escapeHtml ? RenderingUtils.escapeHtml(avName) : avName);
        result.append(antivirusInfo).append("<br/>");

        // Example: with a null path and three infected files, the third line is the infected-files
        // label followed by 3.
        otherInfo = String.format(format,
                scanLogPath != null
                        ? Lang.get("services.event.more.scan.log.path")
                        : Lang.get("services.event.more.infected.files"),
                scanLogPath != null
                        ? escapeHtml ? RenderingUtils.escapeHtml(scanLogPath) : scanLogPath
                        : numberOfInfectedFiles
        );
        result.append(otherInfo).append("<br/>");

        return result.toString();
    }

    /**
     * Get the title for the condition.
     *
     * @param condition for which to get the title
     * @return I18n key of the title
     */
    public static I18nKey getConditionTitle(final Hierarchical.CONDITION condition) {

        // Only the condition-to-key mapping happens here; the caller resolves the returned key to
        // text.
        return ConditionDescriptor.render(condition);
    }

    /**
     * Maps a DATE_FORMAT constant name to the matching LocaleUtils pattern, e.g. FORMAT3 to
     * getTimestampFormat3; valueOf is case-sensitive and throws IllegalArgumentException for a
     * name such as format3, which renderEventToken turns into a raw token.
     */
    private static String getTimestampFormatByName(final String format) {
        final CommonConstants.DATE_FORMAT dateFormat = CommonConstants.DATE_FORMAT.valueOf(format);
        switch (dateFormat) {
            case FORMAT1:
                return LocaleUtils.getTimestampFormat1();
            case FORMAT2:
                return LocaleUtils.getTimestampFormat2();
            case FORMAT3:
                return LocaleUtils.getTimestampFormat3();
            case FORMAT4:
                return LocaleUtils.getTimestampFormat4();
            case FORMAT5:
                return LocaleUtils.getTimestampFormat5();
            case FORMAT6:
                return LocaleUtils.getTimestampFormat6();
            case FORMAT7:
                return LocaleUtils.getTimestampFormat7();
            case FORMAT8:
                return LocaleUtils.getTimestampFormat8();
            case FORMAT9:
                return LocaleUtils.getTimestampFormat9();
            case FORMAT10:
                return LocaleUtils.getTimestampFormat10();
            case FORMAT11:
                return LocaleUtils.getTimestampFormat11();
            // Reached only by a DATE_FORMAT constant without a case here; RuntimeException is not
            // among the exceptions renderEventToken catches, so it propagates to the caller of
            // renderEventText.
            default:
                throw new RuntimeException(format + " date format is not supported");
        }
    }

}
