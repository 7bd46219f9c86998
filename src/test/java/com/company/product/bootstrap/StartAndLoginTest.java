package com.company.product.bootstrap;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.util.version.VersionService;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.updates.Update_1121_to_1130;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Starts the product on a new installation and logs the built-in administrator in through the router; the new installation is of the
 * version of the newest update step and its database has every data migration of the change log.
 */
class StartAndLoginTest {

    @Test
    void adminLogsInThroughTheRouter() throws Exception {
        HttpClient session = RunningProduct.start();
        assertTrue(call(session, "AuthenticationManagement", "isLogged", "null").contains("\"result\":false"));
        assertTrue(call(session, "AuthenticationManagement", "login", "[\"admin\",\"wrong\",false]").contains("\"type\":\"exception\""));
        assertTrue(call(session, "AuthenticationManagement", "login", "[\"admin\",\"\",false]").contains("\"result\":true"));
        assertTrue(call(session, "AuthenticationManagement", "isLogged", "null").contains("\"result\":true"));
        // this start upgraded the web server configuration of 11.1 and serves HTTPS with it
        assertTrue(new String(Files.readAllBytes(new File("tomcat/conf/server-linux.xml").toPath())).contains("<SSLHostConfig"));
    }

    @Test
    void newInstallationHasTheVersionAndDataMigrationsOfTheUpdater() throws Exception {
        RunningProduct.start();
        assertEquals(Update_1121_to_1130.class.getAnnotation(UpdateStepDefinition.class).to(), VersionService.getProductVersion().getShortVersion());
        List<String> listed = new ArrayList<>();
        String changeLog = new String(getClass().getResourceAsStream("/database-migration/db-changelog-master.xml").readAllBytes(), StandardCharsets.UTF_8);
        for (Matcher m = Pattern.compile("<changeSet id=\"([^\"]+)\"").matcher(changeLog); m.find(); ) {
            listed.add(m.group(1));
        }
        List<String> applied = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + new File("userdata/database/product").getAbsolutePath(), "sa", "");
             ResultSet rs = connection.createStatement().executeQuery("select ID from DATABASECHANGELOG where FILENAME like '%db-changelog-master.xml' "
                 + "and EXECTYPE in ('EXECUTED', 'MARK_RAN') order by ORDEREXECUTED")) {
            while (rs.next()) {
                applied.add(rs.getString(1));
            }
        }
        assertTrue(listed.size() > 10, changeLog);
        assertEquals(listed, applied);
    }
}
