package com.company.product.updater.database;

import jakarta.persistence.Entity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.EnumSet;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * The change of the initial schema that creates the tables of every entity of the product, as Hibernate maps them for the dialect of
 * the database that the change log runs on.
 */
public class EntitySchemaChange implements CustomTaskChange {

    static final String ENTITY_PACKAGE = "com.company.product";

    @Override
    public void execute(Database database) throws CustomChangeException {
        String dialect = "h2".equals(database.getShortName()) ? DatabaseManagementService.H2_DIALECT : "org.hibernate.dialect.PostgreSQL82Dialect";
        StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
            .applySetting(AvailableSettings.DIALECT, dialect)
            .applySetting("hibernate.temp.use_jdbc_metadata_defaults", false)
            .applySetting(AvailableSettings.KEYWORD_AUTO_QUOTING_ENABLED, true)
            .build();
        File script = null;
        try {
            MetadataSources sources = new MetadataSources(registry);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
            for (BeanDefinition definition : scanner.findCandidateComponents(ENTITY_PACKAGE)) {
                sources.addAnnotatedClass(ClassUtils.forName(definition.getBeanClassName(), getClass().getClassLoader()));
            }
            script = File.createTempFile("schema", ".sql");
            new SchemaExport().setFormat(false).setDelimiter(";").setHaltOnError(true).setOutputFile(script.getPath())
                .createOnly(EnumSet.of(TargetType.SCRIPT), sources.buildMetadata());

            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            try (Statement statement = connection.createStatement()) {
                for (String sql : Files.readString(script.toPath(), StandardCharsets.UTF_8).split(";\\s*(\\R|$)")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            }
        } catch (Exception e) {
            throw new CustomChangeException("Cannot create the tables of the entities", e);
        } finally {
            StandardServiceRegistryBuilder.destroy(registry);
            if (script != null) {
                script.delete();
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return "Tables of the entities created";
    }

    @Override
    public void setUp() {
        // the change takes no parameters
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // the change reads no files of the change log
    }

    @Override
    public ValidationErrors validate(Database database) {
        return new ValidationErrors();
    }
}
