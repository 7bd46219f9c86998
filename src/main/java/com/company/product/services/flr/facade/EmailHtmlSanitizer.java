package com.company.product.services.flr.facade;

import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the HTML body of a recovered email, calendar entry or item safe to show in the browser:
 * active content (scripts, frames, objects, forms, event handler attributes and javascript: links)
 * is removed. Inline images can be expanded, replacing their cid: references with the content of
 * the matching attachments.
 */
public final class EmailHtmlSanitizer {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private static final Pattern ACTIVE_ELEMENTS = Pattern.compile(
            "<(script|iframe|frame|frameset|object|embed|applet|form|base|meta|link)\\b(?:[^>]*/>|.*?</\\1\\s*>|[^>]*>)", FLAGS);
    private static final Pattern EVENT_ATTRIBUTES = Pattern.compile(
            "\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", FLAGS);
    private static final Pattern SCRIPT_URLS = Pattern.compile(
            "(href|src|action|background|lowsrc|dynsrc)\\s*=\\s*(?:\"\\s*(?:javascript|vbscript|livescript):[^\"]*\"|'\\s*(?:javascript|vbscript|livescript):[^']*'|(?:javascript|vbscript|livescript):[^\\s>]*)", FLAGS);
    private static final Pattern CSS_EXPRESSIONS = Pattern.compile("expression\\s*\\(", FLAGS);
    private static final Pattern CID_REFERENCES = Pattern.compile("([\"'(])cid:([^\"')\\s>]+)", FLAGS);

    private EmailHtmlSanitizer() {
    }

    /**
     * The body as safe HTML, or null when there is no body.
     *
     * @param html the body as UTF-8 bytes
     * @param attachments the attachments of the item, which inline images refer to by content id
     * @param expandInlineImages whether cid: references are replaced with the attachment content
     */
    public static String sanitize(byte[] html, EmailAttachment[] attachments, boolean expandInlineImages) {
        if (html == null) {
            return null;
        }
        String text = new String(html, StandardCharsets.UTF_8);
        String previous;
        do {
            previous = text;
            text = ACTIVE_ELEMENTS.matcher(text).replaceAll("");
        } while (!text.equals(previous));
        text = EVENT_ATTRIBUTES.matcher(text).replaceAll("");
        text = SCRIPT_URLS.matcher(text).replaceAll("$1=\"#\"");
        text = CSS_EXPRESSIONS.matcher(text).replaceAll("(");
        if (expandInlineImages && attachments != null && attachments.length > 0) {
            text = expandInlineImages(text, attachments);
        }
        return text;
    }

    private static String expandInlineImages(String text, EmailAttachment[] attachments) {
        Matcher matcher = CID_REFERENCES.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            EmailAttachment attachment = findByContentId(attachments, matcher.group(2));
            String replacement = attachment == null || attachment.getContent() == null
                    ? matcher.group()
                    : matcher.group(1) + "data:" + (attachment.getContentType() == null ? "application/octet-stream" : attachment.getContentType())
                    + ";base64," + attachment.getContent();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static EmailAttachment findByContentId(EmailAttachment[] attachments, String contentId) {
        for (EmailAttachment attachment : attachments) {
            if (attachment != null && attachment.getContentId() != null
                    && attachment.getContentId().replaceAll("^<|>$", "").equalsIgnoreCase(contentId)) {
                return attachment;
            }
        }
        return null;
    }
}
