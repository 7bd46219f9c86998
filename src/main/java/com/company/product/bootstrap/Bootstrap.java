package com.company.product.bootstrap;

import com.company.product.bootstrap.exceptions.NotEnoughStartupFreeSpaceException;
import com.company.product.services.authentication.core.utils.gssSpnego.LdapGssSpnegoProvider;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.maintenance.core.operations.InitiateProductShutdownOperation;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.actions.AbstractController;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.updates.ReconcileSslCertificateChain;
import com.company.product.updater.updates.RecoverSslCertificateInstall;
import com.company.product.updater.updates.Update_1110_to_1120;
import com.company.product.updater.updates.Update_601_to_610;
import com.company.product.updater.updates.Update_800_to_810;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.JvmUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.SpringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.net.HttpUtils;
import com.company.product.utils.spring.ContextLoaderListener;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.tomcat.SecurityHeadersFilter;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.FileFilter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Initial service that starts the application. The main() is launched directly or, when running as a Windows service, from {@link #serviceMain(String[])}.
 */
public class Bootstrap extends AbstractService {

	@Getter
	private static volatile CustomCatalina catalina;

	private static volatile FileSystemXmlApplicationContext ctxRoot;

	private static Exception startupException = null;

	private static ServerSocket singletonSocket;

	/**
	 * Set when a stop of the application is requested. The startup thread polls it during its wait loops.
	 */
	private static volatile boolean shutdownRequested = false;

	/**
	 * Released by the startup thread once startup has completed or been abandoned. Shutdown requests wait on it, for a bounded time, before shutting down.
	 */
	private static final CountDownLatch startupSettled = new CountDownLatch(1);

	/**
	 * Taken by the one thread that runs the shutdown, so that several requesting threads do not run the steps in parallel.
	 */
	private static final AtomicBoolean shutdownSequenceStarted = new AtomicBoolean(false);

	/**
	 * Released by the thread that runs the shutdown when it is done, exactly once, from a {@code finally}. A thread that loses the claim on
	 * {@link #shutdownSequenceStarted} waits on it, so it does not return before the shutdown is done.
	 */
	private static final CountDownLatch shutdownCompleted = new CountDownLatch(1);

	/**
	 * How long a thread that lost the claim on {@link #shutdownSequenceStarted} waits for the thread that owns the shutdown to finish.
	 */
	private static final long SHUTDOWN_COMPLETION_WAIT_MS = 15 * 60 * 1000;

	/**
	 * How long a shutdown request waits for startup to settle before shutting down anyway.
	 */
	private static final long SHUTDOWN_STARTUP_SETTLE_MS = 20 * 1000;

	/**
	 * Delay after which the watchdog halts the JVM when a forced shutdown has not finished.
	 */
	private static final long SHUTDOWN_WATCHDOG_MS = 90 * 1000;

	/**
	 * How often the startup thread rechecks the shutdown flag while it waits.
	 */
	private static final long STARTUP_WAIT_POLL_MS = 200;

	static {
		initializeSystem();
	}

	/**
	 * Main method.
	 *
	 * @param args Not used.
	 */
	public static void main(String[] args) {
		DateTime st = new DateTime();
		setupSystemProperties();
		try {
			System.out.println(Lang.get("services.startup.init.start"));
			catalina = launchCatalina();
			catalina.installCatalinaApplication("loading");

			removeOldDumpFiles();

			boolean isMaintenanceModeFound = false;
			long usableSpace = new File(System.getProperty("user.dir")).getUsableSpace();
			// at least 1 GiB of free space is required for startup
			if (usableSpace < 1073741824L) {
				Exception exception = new NotEnoughStartupFreeSpaceException(usableSpace, 1073741824L);
				if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() == null) {
					throw exception;
				} else {
					isMaintenanceModeFound = true;
					System.out.println("Found maintenance mode file during product startup.");
					startupException = exception;
					MaintenanceWatchdog.setEnableExitMaintenance(false);
					MaintenanceWatchdog.checkEnoughFreeSpace();
					while (!MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {
						if (shutdownRequested) {
							return;
						}
						try {
							Thread.sleep(STARTUP_WAIT_POLL_MS);
						} catch (InterruptedException ignored) {
						}
					}
				}
			}
			if (shutdownRequested) {
				return;
			}

			ProductUpdater productUpdater = new ProductUpdater();
			productUpdater.checkAndUpdate();

			// Setup encryption password for data base.
			CommonUtils.setupDatabaseEncryptionPassword();

			SpringUtils.addProfile(UserdataSettingsServiceImpl.isProductionMode());
			FileSystemXmlApplicationContext bootstrapContext = new FileSystemXmlApplicationContext("classpath:/config/spring-bootstrap.xml");

			// Reference the root context.
			ctxRoot = (FileSystemXmlApplicationContext) bootstrapContext.getBean("rootContext");
			ContextLoaderListener.setParentContextRef(ctxRoot);
			if (isMaintenanceModeFound) {
				System.out.println("Enable exit maintenance mode during product startup.");
				MaintenanceWatchdog.setEnableExitMaintenance(true);
			}
			while (true) { // wait until the master tenant is enabled
				if (shutdownRequested) {
					return;
				}
				try {
					Thread.sleep(STARTUP_WAIT_POLL_MS);
				} catch (InterruptedException e) {
					return;
				}
				if (MultitenancyInfoService.isMasterTenantEnabled()) {
					break;
				}
			}

			DateTime en = new DateTime();
			System.out.println(Lang.get("services.startup.init.done", (en.getMillis() - st.getMillis())));
			catalina.installCatalinaApplication("default");
		} catch (Exception t) {
			startupException = t;
			t.printStackTrace();
			while (!shutdownRequested) {
				//wait for exit shutdown notification
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			return;
		} finally {
			// release the threads waiting for startup to settle
			startupSettled.countDown();
			if (shutdownRequested) {
				runShutdownSequence();
			}
		}
	}

	public static Exception retrieveStartupException() {
		return startupException;
	}

	/**
	 * Launches the Catalina application.
	 *
	 * @return The {@link CustomCatalina} instance that has been started.
	 */
	private static CustomCatalina launchCatalina() {
		RecoverSslCertificateInstall.run();
		UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
		String companyName = VersionService.getProductVersion().getCompany();
		CustomCatalina server = new CustomCatalina();
		Bootstrap.catalina = server;
		server.setUserdataSettingsService(userdataSettingsService);
		server.setCompanyName(companyName);
		server.init();

		// perform some updates
		new Update_601_to_610().doUpdate(DatabaseManagementService.EMPTY);
		new Update_800_to_810().doUpdate(DatabaseManagementService.EMPTY);
		new Update_1110_to_1120().doUpdate(DatabaseManagementService.EMPTY);

		ReconcileSslCertificateChain.run();

		server.setAwait(false);
		server.start();
		return server;
	}

	/**
	 * Makes sure that only one single instance of the application is running at any one time and exits the application if otherwise.
	 */
	private static synchronized void ensureSingleApplicationInstance() {
		Logger logger = LogManager.getLogger("Main");
		try {
			if (singletonSocket != null) {
				throw new Exception(Lang.get("services.startup.socket.exists"));
			}
			InetAddress localhost = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			singletonSocket = new ServerSocket(45331, 1, localhost);
			logger.info(Lang.get("services.startup.socket.success", localhost.toString(), 45331));
		} catch (Exception e) {
			logger.info(Lang.get("services.startup.socket.failure", 45331, Utils.getDescription(e)));
			System.exit(-1);
		}
	}

	/**
	 * Launching the bootstrap thread (set its classLoader), listening for service shutdown, and then requesting the shutdown.
	 * 
	 * @param strings
	 *            args
	 * @return Return code for the service.
	 * @exception ServiceException
	 *                If there was a problem starting the service.
	 */
	public int serviceMain(final String[] strings) throws ServiceException {

		// Run the bootstrap on its own thread with the system class loader as its context class loader.
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		Thread t = new Thread(() -> {
			System.out.println("Passing control to bootstrap code.");
			Bootstrap.main(strings);
		});
		t.setContextClassLoader(cl);
		t.start();

		System.out.println("Listening for service shutdown.");

		// wait for system shutdown
		while (!isShutdown()) {
			try {
				Thread.sleep(1000);
			} catch (Throwable th) {
				System.out.println("Whoops!!! " + th.getMessage());
				th.printStackTrace();
				break;
			}
		}
		requestShutdownFromAnotherThread();
		return 0;
	}

	/**
	 * Shuts the application down on behalf of a signal handler, before it exits the JVM.
	 * <p>
	 * Waits a bounded time for startup to settle and then runs the shutdown. If startup does not settle in time, a watchdog is armed that halts the JVM with the
	 * given exit code, and the shutdown runs anyway.
	 */
	private static void requestShutdownFromAnotherThread(int forcedExitCode) {
		shutdownRequested = true;

		if (awaitStartupSettled()) {
			runShutdownSequence();
			return;
		}

		System.out.println("Service shutdown: startup has not settled, shutting down anyway before exit.");

		armShutdownWatchdog(forcedExitCode);
		runShutdownSequence();
	}

	/**
	 * Starts a daemon thread that halts the JVM once the forced shutdown has taken longer than {@link #SHUTDOWN_WATCHDOG_MS}.
	 * 
	 * @param exitCode
	 *            exit code used when halting the JVM
	 */
	private static void armShutdownWatchdog(int exitCode) {
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(SHUTDOWN_WATCHDOG_MS);
			} catch (InterruptedException e) {
				return;
			}
			System.out.println("Service shutdown: did not finish in time, forcing the exit.");
			Runtime.getRuntime().halt(exitCode);
		});
		watchdog.setName("Shutdown watchdog");
		// Daemon, so it does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();
	}

	/**
	 * Shutdown request from the service control thread. Waits a bounded time for startup to settle and then runs the shutdown; otherwise the startup thread runs
	 * the shutdown itself once it settles and sees the flag.
	 */
	private static void requestShutdownFromAnotherThread() {
		shutdownRequested = true;

		if (awaitStartupSettled()) {
			runShutdownSequence();
			return;
		}
		System.out.println("Service shutdown: startup is still in flight, it will run the shutdown itself.");
	}

	/**
	 * Waits for startup to settle, so the shutdown does not run while startup is still acting on the web server. Returns whether it did.
	 */
	private static boolean awaitStartupSettled() {
		try {
			return startupSettled.await(SHUTDOWN_STARTUP_SETTLE_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ignored) {
			// Restore the interrupt for whoever calls this.
			Thread.currentThread().interrupt();
			// Startup may well still be using the web server, so the settle did not happen.
			return false;
		}
	}

	@Override
	public int serviceRequest(int control) throws ServiceException {
		System.out.println("Received service request, control code: " + control);
		// control codes 1 (stop) and 5 (shutdown) both ask the service to stop
		if (control == 1 || control == 5) {
			shutdownRequested = true;
		}
		return super.serviceRequest(control);
	}

	/**
	 * Setting up anything that has to run as early as possible during application startup, i.e. before Spring initialisation.
	 */
	private static void initializeSystem() {
		Lang.setMessageFormatStrategy((locale, value, arguments) -> {
			MessageFormat messageFormat = new MessageFormat(value, locale);
			return messageFormat.format(arguments);
		});

		LoggingServiceImpl.setup();

		if (OsUtils.isUnix()) {
			installSignalHandlers();
		} else {
			System.out.println("Skipping installing signal handlers.");
		}

		UserdataSettingsServiceImpl.setup();
		try {
			printWelcomeMessage();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (VersionService.isProductionMode()) {
			ensureSingleApplicationInstance();
		}

		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new LdapGssSpnegoProvider());

		try {
			HttpUtils.configureGlobalTrustAllSslFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SecurityHeadersFilter.setHeaderProcessor(AbstractController::setDefaultHeaders);
	}

	/**
	 * Installing the signal handlers for the JVM, so it can be shut down gracefully by a signal.
	 */
	private static void installSignalHandlers() {
		System.out.println("Installing signal handlers.");

		// exit codes are 128 + the signal number

		SignalHandler termSignalHandler = signal -> {
			System.out.println("Got TERM signal.");
			requestShutdownFromAnotherThread(128 + 15);
			System.exit(128 + 15);
		};
		SignalHandler intSignalHandler = signal -> {
			System.out.println("Got INT signal.");
			requestShutdownFromAnotherThread(128 + 2);
			System.exit(128 + 2);
		};
		SignalHandler abortSignalHandler = signal -> {
			System.out.println("Got ABRT signal.");
			System.exit(128 + 6);
		};
		SignalHandler quitSignalHandler = signal -> {
			System.out.println("Got QUIT signal.");
			requestShutdownFromAnotherThread(128 + 3);
			System.exit(128 + 3);
		};
		SignalHandler hupSignalHandler = signal -> {
			System.out.println("Got HUP, ignoring.");
		};

		try {
			Signal.handle(new Signal("HUP"), hupSignalHandler);
			System.out.println("Installed HUP signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			Signal.handle(new Signal("TERM"), termSignalHandler);
			System.out.println("Installed TERM signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			Signal.handle(new Signal("INT"), intSignalHandler);
			System.out.println("Installed INT signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			Signal.handle(new Signal("ABRT"), abortSignalHandler);
			System.out.println("Installed ABRT signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			Signal.handle(new Signal("QUIT"), quitSignalHandler);
			System.out.println("Installed QUIT signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Runs the shutdown sequence exactly once across all shutdown paths and signals {@link #shutdownCompleted} when it is done.
	 * <p>
	 * A second caller does not run the steps again; it waits for the owner on {@link #shutdownCompleted}.
	 */
	private static void runShutdownSequence() {
		// A shutdown request must be handled once even though requests can come on several paths.
		if (!shutdownSequenceStarted.compareAndSet(false, true)) {
			System.out.println("Service shutdown: already claimed by another thread, waiting for it.");
			awaitShutdownCompleted();
			return;
		}

		try {
			runShutdownSteps();
		} finally {
			// Released on every exit from the steps, so a waiting caller is never left waiting out its whole bound.
			shutdownCompleted.countDown();
		}
	}

	/**
	 * Waits for the thread that owns the shutdown to finish, bounded rather than forever.
	 */
	private static void awaitShutdownCompleted() {
		try {
			// Bounded, so a shutdown that never finishes does not block this thread forever.
			if (!shutdownCompleted.await(SHUTDOWN_COMPLETION_WAIT_MS, TimeUnit.MILLISECONDS)) {
				System.out.println("Service shutdown: the owning thread has not finished in time.");
			}
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The actual shutdown. If the root context never came up, the web server is stopped directly; otherwise the product shutdown runs and the root context is
	 * closed.
	 */
	private static void runShutdownSteps() {
		System.out.println("Service shutdown in progress. Context: " + (ctxRoot != null));

		// stop web server in case rootContext didn't come up
		if (ctxRoot == null) {
			stopCatalinaQuietly();
		}

		// shut the product down through the root context
		if (ctxRoot != null) {
			try {
				System.out.println("Service shutdown: InitiateProductShutdownOperation.");
				InitiateProductShutdownOperation shutdownHandler = ctxRoot.getBean(InitiateProductShutdownOperation.class);
				shutdownHandler.run();
			} catch (Throwable t1) {
				t1.printStackTrace();
			}

			try {
				// shutdown root context
				System.out.println("Service shutdown: destroying context.");
				ctxRoot.close();
			} catch (Throwable t1) {
				t1.printStackTrace();
			}
		}
	}

	/**
	 * Stops the web server, logging rather than throwing: a failure to stop should not abort the rest of the shutdown.
	 */
	private static void stopCatalinaQuietly() {
		CustomCatalina server = catalina;
		if (server == null) {
			return;
		}
		try {
			System.out.println("Service shutdown: stopping the web server.");
			server.stop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Just putting some nice info on the console.
	 */
	private static void printWelcomeMessage() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		com.sun.management.OperatingSystemMXBean sunOs = os instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean) os : null;
		List<String> ipList = NetUtils.getCurrentEnvironmentNetworkIps(true, true, false);
		List<String> disksList = new ArrayList<>();
		if (VersionService.isProductionMode()) {
			for (File root : File.listRoots()) {
				long usableSpace = root.getUsableSpace();
				long totalSpace = root.getTotalSpace();
				disksList.add(root.getAbsolutePath() + " " + usableSpace + " (" + RenderingUtils.prettyBytes(usableSpace) + ") / " + totalSpace + " (" + RenderingUtils.prettyBytes(totalSpace) + ") ");
			}
		}
		OsUtils.updateOsInfo();
		String versionInfo = BrandingResolver.getApplicationProductVersion().toString();
		String envInfo = Lang.get("services.startup.env",
				OsUtils.getOsName(),
				os.getArch(),
				OsUtils.getOsVersion(),
				os.getAvailableProcessors(),
				os.getSystemLoadAverage(),
				sunOs == null ? "" : RenderingUtils.prettyBytes(sunOs.getCommittedVirtualMemorySize()),
				sunOs == null ? "" : RenderingUtils.prettyBytes(sunOs.getTotalPhysicalMemorySize()));
		String jvmInfo = Lang.get("services.startup.jvm",
				System.getProperty("java.runtime.version"),
				System.getProperty("user.timezone"),
				System.getProperty("user.name"),
				System.getProperty("user.language"),
				System.getProperty("java.home"),
				StringUtils.join(runtime.getInputArguments(), ","));
		String hostname = NetUtils.getHostname();
		String ipInfo = StringUtils.join(ipList.toArray(), "\r\n\t");
		String diskInfo = StringUtils.join(disksList.toArray(), "\r\n\t");
		String javaClassPath = runtime.getClassPath();
		String addOpensJarInfo = JvmUtils.collectAddOpensOfCurrentJar(Bootstrap.class);
		String packages = StringUtils.join(FileUtils.listFileNames(new File("packages").toPath()), ", ");
		System.out.println(Lang.get("services.startup.banner",
				versionInfo,
				envInfo,
				jvmInfo,
				hostname,
				ipInfo,
				diskInfo,
				javaClassPath,
				addOpensJarInfo,
				packages));
	}

	/**
	 * Setting useful system properties.
	 */
	private static void setupSystemProperties() {
		if (!OsUtils.isWindows()) {
			// use the non-blocking entropy source
			System.setProperty("java.security.egd", "file:/dev/urandom");
			Security.setProperty("securerandom.strongAlgorithms", "NativePRNGNonBlocking");
		}

		// Bound the Xerces entity expansion limit (64000, the limit older JDKs default to)
		System.setProperty("entityExpansionLimit", "64000");

		System.setProperty("h2.implicitRelativePath", "true");
		System.setProperty("java.awt.headless", "true");

		Security.setProperty("networkaddress.cache.ttl", "30"); // 30s
		Security.setProperty("networkaddress.cache.negative.ttl", "10"); // 10s

		// disable version check
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");

		System.setProperty("catalina.home", "tomcat");

		System.setProperty("mail.mime.splitlongparameters", "false");

		System.setProperty("liquibase.command.update.showSummary", "OFF");
	}

	/**
	 * Removes JVM heap dump files (java_pid*.hprof) from the working directory.
	 */
	private static void removeOldDumpFiles() {
		File dir = new File(".");
		FileFilter fileFilter = new WildcardFileFilter("java_pid*.hprof");
		File[] files = dir.listFiles(fileFilter);
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

}
