package com.company.product.updater.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagementServiceTest {

    @Test
    void customUpdateThatCompactsAnEmbeddedDatabaseEndsWithoutFailure(@TempDir Path dir) throws Exception {
        String path = dir.resolve("product").toString();
        DatabaseConfiguration dc = new DatabaseConfiguration("0", true, "jdbc:h2:" + path, path, "org.h2.Driver", null, "sa", "");
        DatabaseManagementService service = new DatabaseManagementService(null);
        service.runCustomUpdate(dc, "create", null, connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE SETTINGS(NAME VARCHAR(255), VALUE VARCHAR(255))");
                statement.execute("INSERT INTO SETTINGS VALUES('system.product.version', '10.0.0')");
            }
        });
        service.runCustomUpdate(dc, "compact", null, connection -> {
            connection.setAutoCommit(true);
            try (Statement statement = connection.createStatement()) {
                statement.execute("SHUTDOWN COMPACT");
            }
        });
        try (Connection connection = DriverManager.getConnection(dc.getUrl(), "sa", "");
             ResultSet rs = connection.createStatement().executeQuery("SELECT VALUE FROM SETTINGS")) {
            rs.next();
            assertEquals("10.0.0", rs.getString(1));
        }
    }
}
