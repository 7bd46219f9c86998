package com.company.product.updater.database;

import java.io.File;
import java.net.URI;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * How to reach the database of one tenant: JDBC driver, URL and credentials, the Hibernate
 * dialect, and for an embedded (H2) database the path of its file without the extension.
 */
@Getter
public class DatabaseConfiguration {

    static final String H2_FILE_EXTENSION = ".mv.db";

    private final String tid;
    private final boolean masterTenant;
    private final String url;
    private final String databasePath;
    private final String driverClass;
    private final String dialect;
    private final String user;
    private final String password;

    public DatabaseConfiguration(String tid, boolean masterTenant, String url, String databasePath, String driverClass, String dialect,
                                 String user, String password) {
        this.tid = tid;
        this.masterTenant = masterTenant;
        this.url = url;
        this.databasePath = databasePath;
        this.driverClass = driverClass;
        this.dialect = dialect;
        this.user = user;
        this.password = password;
    }

    /**
     * A database with a file path is embedded; an external one (PostgreSQL) has none.
     */
    public static boolean isEmbedded(String tid, boolean masterTenant, String databasePath) {
        return StringUtils.isNotEmpty(databasePath);
    }

    public boolean isEmbedded() {
        return isEmbedded(tid, masterTenant, databasePath);
    }

    public boolean isPostgresqlDatabase() {
        return (driverClass != null && driverClass.contains("postgresql")) || (url != null && url.startsWith("jdbc:postgresql:"));
    }

    /**
     * The file of an embedded database; null for an external one.
     */
    public File getH2DatabaseFile() {
        return isEmbedded() ? new File(databasePath + H2_FILE_EXTENSION) : null;
    }

    /**
     * Whether the database is there: the file of an embedded one; an external one counts as there.
     */
    public boolean isDatabaseExists() {
        return !isEmbedded() || getH2DatabaseFile().isFile();
    }

    private URI serverUri() {
        // "jdbc:postgresql://host:5432/name?options" -> "postgresql://host:5432/name?options"
        return url == null || !url.startsWith("jdbc:") ? null : URI.create(url.substring("jdbc:".length()));
    }

    /**
     * The name of an external database, the last part of its URL's path.
     */
    public String getDatabaseName() {
        URI uri = serverUri();
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        return StringUtils.substringAfterLast(uri.getPath(), "/");
    }

    public String getServerName() {
        URI uri = serverUri();
        return uri == null ? null : uri.getHost();
    }

    public int getPort() {
        URI uri = serverUri();
        return uri == null ? -1 : uri.getPort();
    }

    @Override
    public String toString() {
        return "DatabaseConfiguration{tid=" + tid + ", url=" + url + ", path=" + databasePath + ", driver=" + driverClass + ", dialect=" + dialect + "}";
    }
}
