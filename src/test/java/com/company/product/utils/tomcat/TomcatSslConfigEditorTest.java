package com.company.product.utils.tomcat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatSslConfigEditorTest {

    @Test
    void aLegacyConnectorThatRequiresClientCertificatesKeepsRequiringThem(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("server.xml");
        Files.writeString(config, "<Server><Service><Connector port=\"4443\" SSLCertificateFile=\"cert/server.crt\""
            + " SSLCertificateKeyFile=\"cert/server.key\" SSLVerifyClient=\"require\"/></Service></Server>");
        assertTrue(TomcatSslConfigEditor.migrateLegacyConnector(config.toFile(), "+TLSv1.2", "HIGH", null));
        String migrated = Files.readString(config);
        assertTrue(migrated.contains("certificateVerification=\"require\""), migrated);
    }
}
