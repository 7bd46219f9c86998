package com.company.product.services.licensing.hive;

import com.company.product.services.licensing.core.model.LicensingState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Keeps the licensing state of the master tenant in a file of the system data folder, apart from
 * the database. A missing file reads as an empty state.
 */
@Service
public class SystemDataHive {

    private static final String HIVE_FILE = "userdata/system/licensing.hive";

    public synchronized HiveLicensingState load() throws IOException {
        File file = new File(HIVE_FILE);
        if (!file.exists()) {
            return new HiveLicensingState(null, null, 0L, 0);
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        String installDate = properties.getProperty("installDate");
        return new HiveLicensingState(properties.getProperty("licenseUuid"),
                installDate != null ? new DateTime(Long.parseLong(installDate)) : null,
                Long.parseLong(properties.getProperty("timeWorked", "0")),
                Integer.parseInt(properties.getProperty("restoreCounter", "0")));
    }

    public synchronized void save(LicensingState state) throws IOException {
        Properties properties = new Properties();
        if (state.getLicense() != null) {
            properties.setProperty("licenseUuid", state.getLicense().getUuid());
        }
        if (state.getLicenseInstallDate() != null) {
            properties.setProperty("installDate", String.valueOf(state.getLicenseInstallDate().getMillis()));
        }
        properties.setProperty("timeWorked", String.valueOf(state.getTimeWorkedMillis()));
        properties.setProperty("restoreCounter", String.valueOf(state.getRestoreCounter()));
        File file = new File(HIVE_FILE);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "licensing state");
        }
    }
}
