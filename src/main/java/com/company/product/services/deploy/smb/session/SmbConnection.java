package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.smb.model.HostInfo;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An authenticated SMB2/3 connection to one host (smbj), with the disk shares opened on it.
 * Paths are taken in the forms the deployment code uses: "smb://host/C$/folder/file",
 * "\\host\C$\folder\file" or a drive path "C:\folder\file" (turned into the administrative share).
 */
public class SmbConnection implements AutoCloseable {

    public static final int DEFAULT_PORT = 445;

    private static final long DEFAULT_TIMEOUT_MILLIS = 60_000;

    private static final int CONNECT_TIMEOUT_MILLIS = 30_000;

    private final String host;

    private final SMBClient client;

    private final Connection connection;

    private final Session session;

    private final Map<String, DiskShare> shares = new HashMap<>();

    private SmbConnection(String host, SMBClient client, Connection connection, Session session) {
        this.host = host;
        this.client = client;
        this.connection = connection;
        this.session = session;
    }

    /**
     * Connects to SMB port 445 of the host and signs in with its account (the port of the host info
     * is that of the product's own service there, not SMB's).
     */
    public static SmbConnection open(HostInfo hostInfo) throws IOException {
        return open(hostInfo.getHost(), DEFAULT_PORT, hostInfo.getUsername(), hostInfo.getPassword(), null);
    }

    /**
     * Connects to the host and signs in; the timeout (milliseconds, null for the default) bounds each SMB request.
     */
    public static SmbConnection open(String host, Integer port, String username, String password, Integer timeoutMillis)
            throws IOException {
        long timeout = timeoutMillis == null || timeoutMillis <= 0 ? DEFAULT_TIMEOUT_MILLIS : timeoutMillis;
        SmbConfig config = SmbConfig.builder()
                .withTimeout(timeout, TimeUnit.MILLISECONDS)
                .withSoTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .build();
        SMBClient client = new SMBClient(config);
        Connection connection = null;
        try {
            connection = client.connect(host, port == null || port <= 0 ? DEFAULT_PORT : port);
            Session session = connection.authenticate(authenticationContext(username, password));
            return new SmbConnection(host, client, connection, session);
        } catch (IOException | RuntimeException e) {
            if (connection != null) {
                try {
                    connection.close(true);
                } catch (IOException ignored) {
                    // the failure that got here is the one to report
                }
            }
            client.close();
            throw e;
        }
    }

    /**
     * The account as smbj takes it: "DOMAIN\\user" and "user@domain" are split into user and domain.
     */
    static AuthenticationContext authenticationContext(String username, String password) {
        String user = username == null ? "" : username;
        String domain = null;
        int backslash = user.indexOf('\\');
        int at = user.lastIndexOf('@');
        if (backslash > 0) {
            domain = user.substring(0, backslash);
            user = user.substring(backslash + 1);
        } else if (at > 0) {
            domain = user.substring(at + 1);
            user = user.substring(0, at);
        }
        return new AuthenticationContext(user, password == null ? new char[0] : password.toCharArray(), domain);
    }

    public String getHost() {
        return host;
    }

    public Session getSession() {
        return session;
    }

    /**
     * The disk share a path lives on, opened once per connection.
     */
    public DiskShare share(SmbLocation location) {
        String key = location.getShare().toUpperCase(Locale.ROOT);
        DiskShare share = shares.get(key);
        if (share == null || !share.isConnected()) {
            Share connected = session.connectShare(location.getShare());
            if (!(connected instanceof DiskShare)) {
                closeQuietly(connected);
                throw new IllegalArgumentException("\\\\" + host + "\\" + location.getShare() + " is not a disk share");
            }
            share = (DiskShare) connected;
            shares.put(key, share);
        }
        return share;
    }

    /**
     * Where a path lives on this host: share and path within it.
     */
    public SmbLocation locate(String path) {
        return SmbLocation.parse(host, path);
    }

    @Override
    public void close() throws IOException {
        try {
            for (DiskShare share : shares.values()) {
                closeQuietly(share);
            }
            shares.clear();
            try {
                session.close();
            } finally {
                connection.close();
            }
        } finally {
            client.close();
        }
    }

    private static void closeQuietly(Share share) {
        try {
            share.close();
        } catch (IOException | RuntimeException ignored) {
            // the share goes with its session anyway
        }
    }

    /**
     * A share and a path within it (backslashes, no leading separator, "" for the root of the share).
     */
    public static final class SmbLocation {

        private final String share;

        private final String path;

        private SmbLocation(String share, String path) {
            this.share = share;
            this.path = path;
        }

        public String getShare() {
            return share;
        }

        public String getPath() {
            return path;
        }

        /**
         * The parent folder within the share; null for the root of the share.
         */
        public String getParent() {
            if (path.isEmpty()) {
                return null;
            }
            int slash = path.lastIndexOf('\\');
            return slash < 0 ? "" : path.substring(0, slash);
        }

        static SmbLocation parse(String host, String path) {
            if (path == null || path.isBlank()) {
                throw new IllegalArgumentException("no path given for " + host);
            }
            String value = path.trim().replace('/', '\\');
            if (value.regionMatches(true, 0, "smb:\\\\", 0, 6)) {
                value = value.substring(4);
            }
            if (!value.startsWith("\\\\")) {
                value = SmbUtils.createSmbPath(new HostInfo().setHost(host), value);
            }
            String rest = strip(value);
            int hostEnd = rest.indexOf('\\');
            if (hostEnd < 0) {
                throw new IllegalArgumentException("no share named in " + path);
            }
            rest = strip(rest.substring(hostEnd + 1));
            int shareEnd = rest.indexOf('\\');
            String share = shareEnd < 0 ? rest : rest.substring(0, shareEnd);
            if (share.isEmpty()) {
                throw new IllegalArgumentException("no share named in " + path);
            }
            String inShare = shareEnd < 0 ? "" : strip(rest.substring(shareEnd + 1));
            while (inShare.endsWith("\\")) {
                inShare = inShare.substring(0, inShare.length() - 1);
            }
            while (inShare.contains("\\\\")) {
                inShare = inShare.replace("\\\\", "\\");
            }
            return new SmbLocation(share, inShare);
        }

        private static String strip(String value) {
            String result = value;
            while (result.startsWith("\\")) {
                result = result.substring(1);
            }
            return result;
        }

        @Override
        public String toString() {
            return share + (path.isEmpty() ? "" : "\\" + path);
        }
    }
}
