package com.company.product.services.util.logging.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sets up logging before anything else runs, and hands out the loggers of the server areas. All
 * areas write to logs/product.log (rolled daily and at 50 MB, 10 files kept) and to the console;
 * each line names its area. As the first and last participant of a tenant's lifecycle, it logs
 * where the tenant's logging starts and ends, and removes the log folder of a destroyed tenant.
 */
@Component
public final class LoggingServiceImpl implements TenantLifecycleAware {

    public static final String LOG_FOLDER = "logs";
    public static final String LOG_FILE = "product.log";
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] [%c] %m%n";

    private static volatile boolean configured;

    private LoggingServiceImpl() {
    }

    /**
     * Configures log4j once; later calls do nothing. The folder is taken from the system property
     * product.log.dir when set, otherwise ./logs.
     */
    public static synchronized void setup() {
        if (configured) {
            return;
        }
        String folder = System.getProperty("product.log.dir", LOG_FOLDER);
        new File(folder).mkdirs();

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setStatusLevel(Level.WARN);
        builder.setConfigurationName("product");

        LayoutComponentBuilder layout = builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN);

        AppenderComponentBuilder console = builder.newAppender("Console", "CONSOLE")
            .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
            .add(layout);
        builder.add(console);

        AppenderComponentBuilder file = builder.newAppender("File", "RollingFile")
            .addAttribute("fileName", new File(folder, LOG_FILE).getPath())
            .addAttribute("filePattern", new File(folder, LOG_FILE).getPath() + ".%d{yyyy-MM-dd}.%i")
            .add(layout)
            .addComponent(builder.newComponent("Policies")
                .addComponent(builder.newComponent("TimeBasedTriggeringPolicy"))
                .addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "50MB")))
            .addComponent(builder.newComponent("DefaultRolloverStrategy").addAttribute("max", "10"));
        builder.add(file);

        builder.add(builder.newRootLogger(Level.INFO)
            .add(builder.newAppenderRef("Console"))
            .add(builder.newAppenderRef("File")));

        Configurator.reconfigure(builder.build());
        configured = true;
    }

    /**
     * The folder of the tenant's own logs, under the log folder.
     */
    static File getTenantLogFolder(String tid) {
        return new File(new File(System.getProperty("product.log.dir", LOG_FOLDER), "tenants"), tid);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        setup();
        if (!request.isMasterTenant()) {
            getTenantLogFolder(request.getTid()).mkdirs();
        }
        getLoggerByName("Main").info("Logging of tenant {} ({}) started, reason {}", request.getName(), request.getTid(), request.getReason());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        getLoggerByName("Main").info("Logging of tenant {} ({}) stopped, reason {}", request.getName(), request.getTid(), request.getReason());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        getLoggerByName("Main").info("Tenant {} ({}) removed{}", request.getName(), request.getTid(), request.isDestroy() ? " with its data" : "");
    }

    @Override
    public void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
        if (request.isDestroy()) {
            FileUtils.deleteQuietly(getTenantLogFolder(request.getTid()));
        }
    }

    /**
     * The logger of a server area, e.g. "Main" or "DirectConnect".
     */
    public static Logger getLoggerByName(String name) {
        return LoggerFactory.getLogger(name);
    }
}
