/*
 * Upgrades the two Tomcat server config files under tomcat/conf. The Linux file gets a plain text
 * splice: everything from the first sslEnabledProtocols up to the next </Connector> is replaced by
 * a fixed connector body. The Windows file is migrated through TomcatSslConfigEditor. Its old key
 * passphrase is carried over unless reading the server private key shows that the key is not
 * encrypted. Failures are logged and never stop the update.
 */
package com.company.product.updater.updates;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.tomcat.TomcatSslConfigEditor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.PrivateKey;

import org.apache.commons.io.FileUtils;

@UpdateStepDefinition(
		from = "11.1.0",
		to = "11.2.0",
		description = "Upgrade Apache Tomcat config file.")
public class Update_1110_to_1120 extends AbstractUpdateStep {

	/**
	 * The splice starts at this marker, and the end marker itself is kept, so the replacement text
	 * must finish just before the closing tag.
	 */
	private final static String STRING_FROM_START_LINUX = "sslEnabledProtocols";
	private final static String STRING_FROM_END = "</Connector>";
	private final static String STRING_REPLACEMENT_LINUX =
"bindOnInit=\"false\">\n" +
"\n" +
"            <UpgradeProtocol className=\"org.apache.coyote.http2.Http2Protocol\"/>\n" +
"\n" +
"            <SSLHostConfig protocols=\"+TLSv1.2+TLSv1.3\" honorCipherOrder=\"true\"\n" +
"                           ciphers=\"ECDHE-ECDSA-AES128-GCM-SHA256,ECDHE-RSA-AES128-GCM-SHA256,ECDHE-ECDSA-AES256-GCM-SHA384,ECDHE-RSA-AES256-GCM-SHA384\">\n" +
"                <Certificate certificateKeystoreFile=\"cert/.keystore\" certificateKeystorePassword=\"product_2011!\"/>\n" +
"            </SSLHostConfig>\n" +
"        ";

	/**
	 * Passed as they are to migrateLegacyConnector for the Windows connector.
	 */
	private final static String WINDOWS_PROTOCOLS = "+TLSv1.2+TLSv1.3";
	private final static String WINDOWS_CIPHERS = "ECDHE-ECDSA-AES128-GCM-SHA256:ECDHE-RSA-AES128-GCM-SHA256:ECDHE-ECDSA-AES256-GCM-SHA384:ECDHE-RSA-AES256-GCM-SHA384:" +
			"ECDHE-ECDSA-CHACHA20-POLY1305:ECDHE-RSA-CHACHA20-POLY1305:" +
			"DHE-RSA-AES128-GCM-SHA256:DHE-RSA-AES256-GCM-SHA384:DHE-RSA-CHACHA20-POLY1305:" +
			"!aNULL:!eNULL:!EXPORT:!DES:!RC4:!3DES:!MD5:!PSK";

	@Override
	public void doUpdate(DatabaseManagementService databaseManagementService) {
		// A relative path, so it is resolved against the process working directory.
		File linuxConfig = new File("tomcat/conf/server-linux.xml");
		updateConfig(linuxConfig, STRING_FROM_START_LINUX, STRING_FROM_END, STRING_REPLACEMENT_LINUX);

		File windowsConfig = new File("tomcat/conf/server-windows.xml");
		// Only the first configured private key path is checked.
		File serverPrivateKey = new File(PlatformConstants.CERT_SERVER_PRIVATE[0]);
		updateWindowsConfig(windowsConfig, serverPrivateKey);
	}

	/**
	 * Rewrites the Windows Tomcat connector, carrying the configured private key passphrase over unless the key file is verified to be
	 * unencrypted.
	 */
	void updateWindowsConfig(File xmlConfig, File privateKeyFile) {
		try {
			// Read before migration, because the migration rewrites the connector that holds it.
			String legacyPassword = TomcatSslConfigEditor.getLegacyKeyPassword(xmlConfig);
			String keyPassword = resolveKeyPassword(privateKeyFile, legacyPassword);

			if (TomcatSslConfigEditor.migrateLegacyConnector(xmlConfig, WINDOWS_PROTOCOLS, WINDOWS_CIPHERS, keyPassword)) {
				log("Upgraded Apache Tomcat config v9->v11: " + xmlConfig.getAbsolutePath() +
					", private key passphrase " + (keyPassword == null ? "not needed" : "carried over"));
			}

		} catch (Throwable t) {
			// Catching Throwable keeps any failure, including one from the key check, from
			// aborting doUpdate.
			log("Cannot upgrade Apache Tomcat config " + xmlConfig.getAbsolutePath() + ": " + t);
		}
	}

	/**
	 * A passphrase for the migrated connector, or null when the key needs none.
	 */
	private String resolveKeyPassword(File privateKeyFile, @N String legacyPassword) {
		// Without a key file nothing can be verified, so the declared passphrase is kept.
		if (!privateKeyFile.isFile()) return legacyPassword;

		// Out parameter that readPrivateKey may set; it starts at FALSE.
		final Boolean[] keyIsEncrypted = {Boolean.FALSE};
		try {
			PrivateKey privateKey = CertificateUtils.readPrivateKey(privateKeyFile, legacyPassword, keyIsEncrypted);
			// A key that cannot be read gives no proof that it is unencrypted.
			if (privateKey == null) return legacyPassword;
			// Null, meaning no passphrase, only when the key was read and was not flagged as
			// encrypted.
			return Boolean.TRUE.equals(keyIsEncrypted[0]) ? legacyPassword : null;

		} catch (Throwable t) {
			// The check must not make the update fail; the declared passphrase is kept.
			log("Cannot check " + privateKeyFile.getAbsolutePath() +
					" against the configured private key passphrase, carrying it over unchanged: " + t);
			return legacyPassword;
		}
	}

	// Replaces the text from fromStart up to fromEnd with replacement.
	private void updateConfig(File xmlConfig, String fromStart, String fromEnd, String replacement) {
		// A file that is missing, unreadable or read-only is skipped without any log entry.
		if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
			try {
				String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
				int start = sourceConfig.indexOf(fromStart);
				// The end is searched from the start marker on, so a </Connector> earlier in the
				// file is ignored.
				int end = start > 0 ? sourceConfig.indexOf(fromEnd, start) : -1;
				// A file without the marker, or without a closing tag after it, is left unchanged.
				if (start > 0 && end > start) {
					log("Running Apache Tomcat config upgrade v9->v11:" + xmlConfig.getAbsolutePath());
					// For example, with the marker at 100 and </Connector> at 400, characters 100
					// to 399 are replaced and the tag stays.
					String resultConfig = sourceConfig.substring(0, start) + replacement + sourceConfig.substring(end);
					FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
					log("Upgraded config successfully.");
				}
			} catch (IOException e) {
				// The error is printed and not rethrown, so doUpdate still goes on to the Windows
				// file.
				e.printStackTrace();
			}
		}
	}
}
