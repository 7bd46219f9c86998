/*
 * Runs, when a system property names a folder, a set of emulated transporter clients that connect
 * over MINA to a server and keep their sessions open. runEmulator reads the client definition
 * files in that folder, or writes default ones, and startClient gives each active definition its
 * own thread and emulator instance. start opens the main session, sends a request carrying the
 * client id, and starts a poller thread. The poller drains the newSockets queue, opening one extra
 * connection per request id. The main session stays open until its handler reports a rejection;
 * rejectClient then marks the definition file inactive and closes the session.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.company.product.PlatformConstants;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ActiveDirectConnectEmulator {

    /**
     * Shared by all emulators and keyed by client id; holds each client's main session so
     * rejectClient can close it and drop the entry.
     */
    public static ConcurrentMap<String, IoSession> clientMap = new ConcurrentHashMap<>();
    /**
     * Capacity one, so at most one request id can wait here at a time; the poller thread built by
     * initNewSocketInPeriod removes each id after handling it.
     */
    private ArrayBlockingQueue<String> newSockets = new ArrayBlockingQueue<>(1);
    /**
     * Number of default definition files runEmulator writes when the folder has none.
     */
    private static int MAX_CLIENT = 1;

    private String clientId;
    private String host;
    private int port;
    private String passcode;
    private Logger logger;
    private String configFile;

    private static String emulatorFolderPath = "";
    private static Logger globalLogger;

    public Logger getLogger() {
        return logger;
    }

    public String getClientId() {
        return clientId;
    }

    public ArrayBlockingQueue<String> getNewSockets() {
        return newSockets;
    }

    public static void runEmulator(ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService) {
        try {
            // The property's value is the emulator folder; if it is unset or empty, the method
            // returns and no client starts.
            String commandLineParameter = System.getProperty("active.dc.emulator");
            if (StringUtils.isEmpty(commandLineParameter)) {
                return;
            }

            emulatorFolderPath = StringUtils.isEmpty(commandLineParameter) ? "E:\\features\\dc-3\\emulator" : commandLineParameter;

            globalLogger = createLogger("global-emulator");
            globalLogger.info("Active client transporter emulator staring...");

            File emulatorFolder = new File(emulatorFolderPath);
            if (!emulatorFolder.exists() || !emulatorFolder.canRead()) {
                return;
            }

            // matches() must cover the whole name, so "transporter-2.id" is picked up but
            // "transporter-2.id.log" is not.
            String transporterFilter = "transporter-[0-9]*.id";
            List<File> transporters =
                    Arrays.stream(emulatorFolder.listFiles(File::isFile))
                            .filter(file -> file.getName().matches(transporterFilter))
                            .collect(Collectors.toList());

            if (transporters.isEmpty()) {
                for (int i = 1; i <= MAX_CLIENT; i++) {
                    createClient(i);
                }
            } else {
                for (File tr : transporters) {
                    startClient(tr);
                }
            }

            globalLogger.info("Active client transporter emulator finished.");

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes the five-line definition format that startClient reads by index: id, host, port,
     * passcode, active flag. For number 3 the id is twenty zeros followed by 3, and the client
     * targets localhost port 4444.
     */
    public static File createClient(int number) throws IOException {

        File file = new File(emulatorFolderPath + File.separator + "transporter-" + number + ".id");

        boolean success = file.createNewFile();

        // createNewFile returns false when the file already exists, so an existing definition is
        // neither overwritten nor started here.
        if (success) {

            List<String> contents = new ArrayList<>();
            contents.add("00000000000000000000" + number);
            contents.add("localhost");
            contents.add("4444");
            contents.add("1111111111");
            contents.add("true");

            Files.write(Paths.get(file.getAbsolutePath()), contents);

            startClient(file);
        } else {
            globalLogger.info("Can not create active transporter emulator ");
        }
        return file;
    }

    public static void startClient(File file) throws IOException {

        // Needs at least five lines; a shorter file throws IndexOutOfBoundsException, and a
        // non-numeric port throws NumberFormatException, both before any thread starts.
        List<String> contents = Files.readAllLines(Paths.get(file.getAbsolutePath()));
        String trId = contents.get(0);
        String mspIp = contents.get(1);
        int mspPort = Integer.parseInt(contents.get(2));
        String passcode = contents.get(3);
        boolean isActive = Boolean.parseBoolean(contents.get(4));

        if (isActive) {
            // start blocks until the server rejects the client, so each client needs its own
            // thread, and the "Created" message is logged only after start returns.
            new Thread(() -> {
                try {
                    Logger logger = ActiveDirectConnectEmulator.createLogger(file.getName());

                    ActiveDirectConnectEmulator emulator = new ActiveDirectConnectEmulator();
                    emulator.clientId = trId;
                    emulator.host = mspIp;
                    emulator.port = mspPort;
                    emulator.passcode = passcode;
                    emulator.logger = logger;
                    emulator.configFile = file.getName();

                    emulator.start();

                    emulator.getLogger().info(MessageFormat.format("Created active transporter emulator ID={0}", trId));
                } catch (Exception e) {
                    // The wrapped exception ends only this client's thread; other clients keep
                    // running.
                    throw new RuntimeException(e);
                }
            }).start();
        }
    }

    /**
     * Each call returns a Logger named after the class and the client, and adds a file handler to
     * it. Each client's records therefore reach only its own log file.
     */
    private static Logger createLogger(String client) throws IOException {
        Logger logger = Logger.getLogger(ActiveDirectConnectEmulator.class.getSimpleName() + "-" + client);

        // Deletes earlier files for this client, such as "transporter-1.id.log.0", and any lock
        // files, because every name starts with this prefix.
        String logFile = client + ".log";
        String filePath = emulatorFolderPath + File.separator + logFile;

        try {
            //clean up old logs
            File emulatorFolder = new File(emulatorFolderPath);
            List<File> logFiles =
                    Arrays.stream(emulatorFolder.listFiles(File::isFile))
                            .filter(file -> file.getName().startsWith(logFile))
                            .collect(Collectors.toList());
            for (File log : logFiles) {
                log.delete();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // The limit is 2000 bytes and the count is 5; with no %g in the pattern, FileHandler
        // rotates through files ending in .0 to .4.
        Handler fileHandler = new FileHandler(filePath, 2000, 5);
        fileHandler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                // Each record is written as the current date, then the message, ignoring level and
                // source.
                return MessageFormat.format("{0}: {1} \n", new Date(), record.getMessage());
            }
        });
        logger.addHandler(fileHandler);

        return logger;
    }

    /**
     * Replaces the fifth line with "false" so a later startClient on this file skips the client.
     * remove followed by add keeps the line at index 4 only when the file has exactly five lines.
     */
    public void rejectClient() throws IOException {

        File file = new File(emulatorFolderPath + File.separator + configFile);
        List<String> contents = Files.readAllLines(Paths.get(file.getAbsolutePath()));
        contents.remove(4);
        contents.add("false");
        Files.write(Paths.get(file.getAbsolutePath()), contents);

        // closeOnFlush lets pending writes go out before the main session closes.
        clientMap.get(clientId).closeOnFlush();
        clientMap.remove(clientId);

        logger.info(MessageFormat.format("[{0}] MSP rejected connection", clientId));
    }

    public void start() throws Exception {
        logger.info(MessageFormat.format("[{0}] Start connect to MSP...", clientId));

        IoConnector connector = doConnect();
        try {
            // connect is asynchronous. After the wait, getSession throws RuntimeIoException if the
            // connection failed, which the catch below logs.
            ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
            future.awaitUninterruptibly();
            IoSession session = future.getSession();

            // Registered before the request is written, so rejectClient can find this session once
            // the server answers.
            clientMap.put(clientId, session);

            PrimaryProtocol.Request request =
                    PrimaryProtocol.Request.newBuilder()
                            .setId(clientId)
                            .setCommand(144)
                            .build();
            session.write(request);

            Thread newSocketThread = initNewSocketInPeriod(this);
            newSocketThread.start();

            // Polls once a second. The cast relies on doConnect having set a
            // ClientActiveProxyHandler on this connector.
            while (!((ClientActiveProxyHandler) session.getHandler()).isServerRejected()) {
                Thread.sleep(1000);
            }

            // Stops the poller before the main session closes.
            newSocketThread.interrupt();

            if (session != null) {
                session.closeOnFlush();
            }

        } catch (RuntimeIoException e) {
            logger.info(MessageFormat.format("[{0}] failed to connect...", clientId));
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, releasing the connector's I/O threads.
            connector.dispose();
        }
    }

    /**
     * Builds a new connector for each connection and gives it a new handler holding this emulator,
     * so each connection has its own rejection flag. The logging filter comes first, so it sees
     * incoming bytes before the codec decodes them. A session idle for 10 seconds in both
     * directions raises an idle event on the handler.
     */
    public IoConnector doConnect() throws Exception {
        IoConnector connector = new NioSocketConnector();
        connector.getFilterChain().addLast( "logger", new LoggingFilter() );
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CustomProtocolCodecFactory()));
        connector.getSessionConfig().setReadBufferSize( 2048 );
        connector.getSessionConfig().setIdleTime( IdleStatus.BOTH_IDLE, 10 );
        ClientActiveProxyHandler handler = new ClientActiveProxyHandler(this);
        connector.setHandler(handler);
        return connector;
    }

    /**
     * Wraps the TLS context from createSSLContext in a MINA filter.
     */
    private SslFilter createSslFilter() throws GeneralSecurityException, IOException, InterruptedException {

        SSLContext sslContext = createSSLContext();
        return new SslFilter(sslContext);
    }

    private SSLContext createSSLContext() throws GeneralSecurityException, IOException, InterruptedException {
        final KeyStore ks;
        final KeyManagerFactory kmf;
        final TrustManagerFactory tmf;

        ks = KeyStore.getInstance("JKS");
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // The shared certificate lock keeps keystore generation and loading from overlapping with
        // other code that holds the same lock. The relative path resolves against the working
        // directory.
        synchronized (CertificateMaterialLock.get()) {
            final String activeProxyKeyStoreKeyFilePath = "tomcat/cert/.msp_active_proxy_keystore";
            if (!new File(activeProxyKeyStoreKeyFilePath).exists()) {
                generateKeyStoreFiles();
            }

            try (FileInputStream file = new FileInputStream(activeProxyKeyStoreKeyFilePath)) {
                // The same password unlocks the store and the private key. The same keystore also
                // serves as the trust store.
                ks.load(file, "<keystore-password>".toCharArray());
                kmf.init(ks, "<keystore-password>".toCharArray());
                tmf.init(ks);
            } catch (UnrecoverableKeyException e) {
                throw new RuntimeException(e);
            }
        }
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // A null SecureRandom makes the context use the platform default.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        return sslContext;
    }

    private void generateKeyStoreFiles() throws InterruptedException {
        if (new File("tomcat/cert/.msp_active_proxy_keystore").exists()) {
            logger.info("service.active.dc.generate.key.store");
        }

        CertificateUtils.createKeyStoreWith(
                "tomcat",
                "<keystore-password>",
                "tomcat/cert/.msp_active_proxy_keystore",
                PlatformConstants.CERT_SERVER[0],
                PlatformConstants.CERT_SERVER_PRIVATE[0],
                null,
                null
        );

        // wait until the keystore file shows up
        for (File keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore");
                !keyStoreFile.exists();
                keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore")) {
            Thread.sleep(3000);
        }
    }

    private Thread initNewSocketInPeriod(ActiveDirectConnectEmulator emulator) {

        return new Thread() {
            @Override
            public void run() {
                // Rescans the queue once a second. The loop ends when an interrupt arrives during
                // sleep and the RuntimeException ends the thread.
                while (this.isAlive()) {
                    Iterator<String> iterator = newSockets.iterator();
                    while (iterator.hasNext() && this.isAlive()) {
                        try {
                            // initNewSocket blocks until that connection is rejected, so queued
                            // ids are handled one at a time.
                            emulator.initNewSocket(iterator.next());
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e instanceof InterruptedException) {
                                // Restores the interrupt flag, so the next sleep throws and the
                                // thread ends.
                                Thread.currentThread().interrupt();
                            }
                        }
                        // Removes the id even when handling failed, so a failed request is not
                        // retried.
                        iterator.remove();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void interrupt() {
                // Logs before delegating, so every stop request from start appears in the client's
                // log.
                logger.info(MessageFormat.format("[{0}] new socket thread is interrupt", clientId));
                super.interrupt();
            }
        };
    }

    public void initNewSocket(String requestId) throws Exception {

        logger.info(MessageFormat.format("[{0}] init new socket to MSP by request id = {1}", clientId, requestId));

        IoConnector connector = doConnect();
        try {
            ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
            future.awaitUninterruptibly();
            IoSession session = future.getSession();

            // Each extra connection identifies itself with the queued request id rather than the
            // client id.
            PrimaryProtocol.Request request =
                    PrimaryProtocol.Request.newBuilder()
                            .setId(requestId)
                            .setCommand(147)
                            .build();
            session.write(request);

            // Waits for this connection's own handler to report a rejection; the main session's
            // flag does not end this wait.
            while (!((ClientActiveProxyHandler) session.getHandler()).isServerRejected()) {
                Thread.sleep(1000);
            }

            if (session != null) {
                session.closeOnFlush();
            }

        } catch (RuntimeIoException e) {
            logger.info(MessageFormat.format("[{0}] failed to init new socket to MSP by request id = {1}", clientId, requestId));
            e.printStackTrace();
        } finally {
            // Disposes this connection's connector whether the attempt succeeded or failed.
            connector.dispose();
        }
    }

}
