package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.mail2.core.EmailException;
import org.apache.commons.mail2.jakarta.HtmlEmail;

/**
 * Prepares HTML for mail: style sheets and images that the HTML refers to by relative paths are put into the message itself.
 */
public final class HtmlUtils {

	private static final Pattern STYLESHEET = Pattern.compile("<link\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"':]+\\.css)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMAGE = Pattern.compile("(<img\\b[^>]*\\bsrc\\s*=\\s*[\"'])([^\"':]+)([\"'])", Pattern.CASE_INSENSITIVE);

	private HtmlUtils() {
	}

	/**
	 * HTML whose images are referred to by content ids, and the files of those ids.
	 */
	public record EmbeddedResult(String html, Map<String, File> cidToFile) {
	}

	/**
	 * The HTML with each style sheet it links by a relative path, under the resource folder, put inline as a style element.
	 */
	public static String embedStylesheets(String html, String resourcePath) throws IOException {
		Matcher matcher = STYLESHEET.matcher(html);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			File css = new File(resourcePath, matcher.group(1));
			String replacement = css.isFile()
					? "<style type=\"text/css\">" + Files.readString(css.toPath(), StandardCharsets.UTF_8) + "</style>"
					: matcher.group();
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The HTML with each image it refers to by a relative path, under the resource folder, embedded into the mail and referred to by
	 * its content id.
	 */
	public static String embedImages(String html, HtmlEmail email, String resourcePath) throws EmailException {
		Matcher matcher = IMAGE.matcher(html);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			File image = new File(resourcePath, matcher.group(2));
			String source = image.isFile() ? "cid:" + email.embed(image) : matcher.group(2);
			matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + source + matcher.group(3)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The HTML with each image it refers to by a relative path, under the resource folder, referred to by a new content id instead, and
	 * the files of those ids, for the caller to attach.
	 */
	public static EmbeddedResult embedImages(String html, String resourcePath) {
		Map<String, File> cidToFile = new LinkedHashMap<>();
		Matcher matcher = IMAGE.matcher(html);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			File image = new File(resourcePath, matcher.group(2));
			String source = matcher.group(2);
			if (image.isFile()) {
				String cid = UUID.randomUUID().toString();
				cidToFile.put(cid, image);
				source = "cid:" + cid;
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + source + matcher.group(3)));
		}
		matcher.appendTail(result);
		return new EmbeddedResult(result.toString(), cidToFile);
	}

	public static String spanRed(String text) {
		return span(text, "#d32f2f");
	}

	public static String spanYellow(String text) {
		return span(text, "#f9a825");
	}

	public static String spanGrey(String text) {
		return span(text, "#9e9e9e");
	}

	private static String span(String text, String color) {
		return "<span style=\"color:" + color + "\">" + text + "</span>";
	}
}
