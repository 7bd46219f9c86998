package com.company.product.utils.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Helpers for screenshots.
 */
public final class ImageUtils {

	private static final float JPEG_QUALITY = 0.9f;

	private ImageUtils() {
	}

	/**
	 * Writes the two lines of text, white on a translucent dark band, at the bottom left of the image.
	 */
	public static void addWatermark(BufferedImage image, String text, String secondLine) {
		Graphics2D graphics = image.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, image.getHeight() / 40)));
			FontMetrics metrics = graphics.getFontMetrics();
			int lineHeight = metrics.getHeight();
			int width = Math.max(metrics.stringWidth(text == null ? "" : text), metrics.stringWidth(secondLine == null ? "" : secondLine)) + 20;
			int top = image.getHeight() - 2 * lineHeight - 20;
			graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			graphics.setColor(Color.BLACK);
			graphics.fillRect(0, top, width, 2 * lineHeight + 20);
			graphics.setComposite(AlphaComposite.SrcOver);
			graphics.setColor(Color.WHITE);
			graphics.drawString(text == null ? "" : text, 10, top + 10 + metrics.getAscent());
			graphics.drawString(secondLine == null ? "" : secondLine, 10, top + 10 + lineHeight + metrics.getAscent());
		} finally {
			graphics.dispose();
		}
	}

	/**
	 * Writes the image to the file as a JPEG.
	 */
	public static void writeJpegImage(BufferedImage image, File target) throws IOException {
		BufferedImage rgb = image;
		if (image.getType() != BufferedImage.TYPE_INT_RGB) {
			rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = rgb.createGraphics();
			graphics.drawImage(image, 0, 0, Color.WHITE, null);
			graphics.dispose();
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(JPEG_QUALITY);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(target)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
		}
	}
}
