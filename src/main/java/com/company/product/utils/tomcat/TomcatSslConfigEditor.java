package com.company.product.utils.tomcat;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Edits the secure connector of the web server's configuration file: moves the SSL attributes of an old connector (SSLCertificateFile,
 * SSLCertificateKeyFile, SSLPassword, SSLProtocol, SSLCipherSuite) into the SSLHostConfig element of newer web servers.
 */
public final class TomcatSslConfigEditor {

	private static final String[] LEGACY_ATTRIBUTES = { "SSLCertificateFile", "SSLCertificateKeyFile", "SSLCertificateChainFile", "SSLPassword",
			"SSLProtocol", "SSLCipherSuite", "SSLHonorCipherOrder", "SSLVerifyClient" };

	private TomcatSslConfigEditor() {
	}

	/**
	 * The passphrase of the private key that the old connector of the file declares, or null.
	 */
	public static String getLegacyKeyPassword(File config) throws Exception {
		Element connector = findLegacyConnector(parse(config));
		return connector == null || !connector.hasAttribute("SSLPassword") ? null : connector.getAttribute("SSLPassword");
	}

	/**
	 * Moves the SSL attributes of the old connector of the file into an SSLHostConfig with the protocols and ciphers given, keeping its
	 * certificate files and setting the key passphrase (none for null). Returns whether the file had an old connector and was changed.
	 */
	public static boolean migrateLegacyConnector(File config, String protocols, String ciphers, String keyPassword) throws Exception {
		Document document = parse(config);
		Element connector = findLegacyConnector(document);
		if (connector == null) {
			return false;
		}
		Element hostConfig = document.createElement("SSLHostConfig");
		hostConfig.setAttribute("protocols", protocols);
		hostConfig.setAttribute("ciphers", ciphers);
		hostConfig.setAttribute("honorCipherOrder", "true");
		Element certificate = document.createElement("Certificate");
		certificate.setAttribute("certificateFile", connector.getAttribute("SSLCertificateFile"));
		certificate.setAttribute("certificateKeyFile", connector.getAttribute("SSLCertificateKeyFile"));
		if (connector.hasAttribute("SSLCertificateChainFile")) {
			certificate.setAttribute("certificateChainFile", connector.getAttribute("SSLCertificateChainFile"));
		}
		if (keyPassword != null) {
			certificate.setAttribute("certificateKeyPassword", keyPassword);
		}
		hostConfig.appendChild(certificate);
		if (connector.hasAttribute("SSLVerifyClient")) {
			hostConfig.setAttribute("certificateVerification", connector.getAttribute("SSLVerifyClient"));
		}
		for (String attribute : LEGACY_ATTRIBUTES) {
			connector.removeAttribute(attribute);
		}
		connector.appendChild(hostConfig);
		var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(config));
		return true;
	}

	private static Document parse(File config) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(config);
	}

	private static Element findLegacyConnector(Document document) {
		NodeList connectors = document.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if (connector.hasAttribute("SSLCertificateFile") && connector.getElementsByTagName("SSLHostConfig").getLength() == 0) {
				return connector;
			}
		}
		return null;
	}
}
