package com.company.product.utils.tomcat;

import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.utils.OsUtils;

import java.io.File;

import org.apache.catalina.Container;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.ContextConfig;
import org.apache.coyote.UpgradeProtocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The embedded web server of the product: Tomcat, configured by tomcat/conf/server-windows.xml or server-linux.xml, serving one web
 * application at the root path, and able to replace its secure connector when the certificate changes.
 */
public class CustomCatalina extends Catalina {

	private static final String WEBAPPS = "webapp";

	private UserdataSettingsService userdataSettingsService;
	private String companyName;
	private Integer port;

	/**
	 * The certificate files of the secure connector at a moment, to go back to them.
	 */
	public record SslCertificateState(String certificateFile, String certificateKeyFile, String certificateChainFile, String keystoreFile,
			String keystorePassword, String keyPassword) {
	}

	public CustomCatalina() {
		setConfigFile(new File("tomcat/conf", OsUtils.isWindows() ? "server-windows.xml" : "server-linux.xml").getAbsolutePath());
	}

	public void setUserdataSettingsService(UserdataSettingsService userdataSettingsService) {
		this.userdataSettingsService = userdataSettingsService;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * Reads the port of the settings of the installation (webui.port). The configuration is loaded when the server starts, so that the
	 * updates run between the two (which may rewrite it) are served on the same start.
	 */
	public void init() {
		port = userdataSettingsService == null ? null : userdataSettingsService.getIntegerValue("webui.port", null);
	}

	/**
	 * Loads the configuration and creates the server, applies the port to the secure connector and names the server after the company
	 * in its responses, then starts it.
	 */
	@Override
	public void start() {
		if (getServer() == null) {
			load();
			for (Connector connector : service().findConnectors()) {
				if (port != null && connector.getSecure()) {
					connector.setPort(port);
				}
				if (companyName != null) {
					connector.setProperty("server", companyName);
				}
			}
		}
		super.start();
	}

	private Service service() {
		return getServer().findServices()[0];
	}

	private Host host() {
		for (Container child : service().getContainer().findChildren()) {
			if (child instanceof Host) {
				return (Host) child;
			}
		}
		throw new IllegalStateException("The web server has no host");
	}

	/**
	 * Serves the web application of the folder of that name, under tomcat/webapp, at the root path, in place of the one served before. The
	 * applications are configured by their web.xml alone: the class path is not scanned for initializers or tag libraries.
	 */
	public void installCatalinaApplication(String name) {
		Host host = host();
		Container current = host.findChild("");
		if (current != null) {
			host.removeChild(current);
		}
		StandardContext context = new StandardContext();
		context.setName("");
		context.setPath("");
		context.setDocBase(new File(new File("tomcat", WEBAPPS), name).getAbsolutePath());
		context.setContainerSciFilter("org\\.springframework\\..*");
		StandardJarScanner jarScanner = new StandardJarScanner();
		jarScanner.setScanClassPath(false);
		context.setJarScanner(jarScanner);
		context.addLifecycleListener(new ContextConfig());
		host.addChild(context);
	}

	/**
	 * The certificate of the secure connector: the one in PEM files (APR) or in a key store.
	 */
	public SSLHostConfigCertificate findManagedCertificate(boolean pemFiles) {
		Connector connector = findSecureConnector();
		for (SSLHostConfig hostConfig : connector.findSslHostConfigs()) {
			for (SSLHostConfigCertificate certificate : hostConfig.getCertificates()) {
				boolean pem = certificate.getCertificateFile() != null;
				if (pem == pemFiles) {
					return certificate;
				}
			}
		}
		throw new IllegalStateException("The secure connector has no " + (pemFiles ? "PEM" : "key store") + " certificate");
	}

	/**
	 * The files of the certificate now.
	 */
	public static SslCertificateState captureSslCertificateState(SSLHostConfigCertificate certificate) {
		return new SslCertificateState(certificate.getCertificateFile(), certificate.getCertificateKeyFile(), certificate.getCertificateChainFile(),
				certificate.getCertificateKeystoreFile(), certificate.getCertificateKeystorePassword(), certificate.getCertificateKeyPassword());
	}

	private Connector findSecureConnector() {
		for (Connector connector : service().findConnectors()) {
			if (connector.getSecure() || Boolean.TRUE.equals(connector.getProperty("SSLEnabled"))) {
				return connector;
			}
		}
		throw new IllegalStateException("The web server has no secure connector");
	}

	/**
	 * Replaces the secure connector by a new one with the same configuration, so that it loads the certificate files again.
	 */
	public void replaceSecureConnector() throws LifecycleException {
		replaceSecureConnector(null, false);
	}

	/**
	 * Replaces the secure connector that uses PEM files by a new one, with the CA chain file given relative to the web server's home, or
	 * none for null.
	 */
	public void replaceAprSecureConnector(String certificateChainFileRelative) throws LifecycleException {
		replaceSecureConnector(certificateChainFileRelative, true);
	}

	private void replaceSecureConnector(String chainFile, boolean setChain) throws LifecycleException {
		Service service = service();
		Connector old = findSecureConnector();
		Connector replacement = new Connector(old.getProtocolHandlerClassName());
		replacement.setPort(old.getPort());
		replacement.setScheme(old.getScheme());
		replacement.setRedirectPort(old.getRedirectPort());
		replacement.setURIEncoding(old.getURIEncoding());
		replacement.setMaxPostSize(old.getMaxPostSize());
		replacement.setEnableLookups(old.getEnableLookups());
		replacement.setAllowTrace(old.getAllowTrace());
		replacement.setXpoweredBy(old.getXpoweredBy());
		replacement.setProxyName(old.getProxyName());
		replacement.setProxyPort(old.getProxyPort());
		for (String name : new String[] { "server", "maxThreads", "connectionTimeout", "keepAliveTimeout", "maxConnections", "acceptCount",
				"maxHttpHeaderSize", "compression" }) {
			Object value = old.getProperty(name);
			if (value != null) {
				replacement.setProperty(name, value.toString());
			}
		}
		for (UpgradeProtocol upgradeProtocol : old.findUpgradeProtocols()) {
			replacement.addUpgradeProtocol(upgradeProtocol);
		}
		replacement.setSecure(true);
		replacement.setProperty("SSLEnabled", "true");
		for (SSLHostConfig hostConfig : old.findSslHostConfigs()) {
			if (setChain) {
				for (SSLHostConfigCertificate certificate : hostConfig.getCertificates()) {
					certificate.setCertificateChainFile(chainFile);
				}
			}
			replacement.addSslHostConfig(hostConfig);
		}
		service.removeConnector(old);
		old.destroy();
		service.addConnector(replacement);
	}
}
