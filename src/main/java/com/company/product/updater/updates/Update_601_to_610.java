package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

@UpdateStepDefinition(
		from = "6.0.1",
		to = "6.1.0",
		description = "Remove SSLv3 from the protocols of the Apache Tomcat connectors.")
public class Update_601_to_610 extends AbstractUpdateStep {

	private static final List<String> REMOVED_PROTOCOLS = Arrays.asList("SSLv3");
	private static final Pattern PROTOCOLS_ATTRIBUTE = Pattern.compile("sslEnabledProtocols=\"([^\"]*)\"");

	@Override
	public void doUpdate(DatabaseManagementService databaseManagementService) {
		// Relative paths resolve against the working directory.
		updateConfig(new File("tomcat/conf/server-linux.xml"));
		updateConfig(new File("tomcat/conf/server-windows.xml"));
	}

	/**
	 * Drops the removed protocols from every sslEnabledProtocols list of the file. A list that
	 * would become empty is left as it is; a file without such lists is not touched.
	 */
	void updateConfig(File xmlConfig) {
		if (!xmlConfig.isFile() || !xmlConfig.canWrite()) {
			return;
		}
		try {
			String source = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
			Matcher matcher = PROTOCOLS_ATTRIBUTE.matcher(source);
			StringBuilder result = new StringBuilder();
			boolean changed = false;
			while (matcher.find()) {
				List<String> kept = new ArrayList<>();
				for (String protocol : matcher.group(1).split(",")) {
					if (!protocol.trim().isEmpty() && !REMOVED_PROTOCOLS.contains(protocol.trim())) {
						kept.add(protocol.trim());
					}
				}
				String replacement = matcher.group(0);
				if (!kept.isEmpty() && kept.size() < matcher.group(1).split(",").length) {
					replacement = "sslEnabledProtocols=\"" + String.join(",", kept) + "\"";
					changed = true;
				}
				matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
			}
			matcher.appendTail(result);
			if (changed) {
				FileUtils.writeStringToFile(xmlConfig, result.toString(), Charset.defaultCharset());
				log("Removed " + REMOVED_PROTOCOLS + " from the Apache Tomcat config " + xmlConfig.getAbsolutePath());
			}
		} catch (Throwable t) {
			// Any failure is only logged; the update step still succeeds.
			log("Cannot upgrade Apache Tomcat config " + xmlConfig.getAbsolutePath() + ": " + t);
		}
	}
}
