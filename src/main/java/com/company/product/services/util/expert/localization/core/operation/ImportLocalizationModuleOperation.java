package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.logging.Alerter;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Imports a localization bundle: a zip holding metadata.txt (identifier, locale, name,
 * displayName, version) and the translation files. The JavaScript files must parse. The module is
 * installed in its own folder, replacing an installed module with the same identifier when the
 * bundle is newer or the import is forced.
 */
@Component
public class ImportLocalizationModuleOperation extends AbstractLocalizationFileContentOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public LocalizationModule run(ImportLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        File source = request.getFile();
        boolean success = false;
        File staging = new File(MODULES_FOLDER, ".import-" + UUID.randomUUID());
        try (ZipFile zip = new ZipFile(source)) {
            ZipEntry metadataEntry = zip.getEntry(ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT);
            if (metadataEntry == null) {
                throw new ExpertLocalizationServiceException("No " + ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT + " in " + source.getName());
            }
            LocalizationModule module;
            try (InputStream in = zip.getInputStream(metadataEntry)) {
                module = readMetadata(in);
            }
            if (StringUtils.isAnyEmpty(module.getIdentifier(), module.getLocale())) {
                throw new ExpertLocalizationServiceException("The metadata of " + source.getName() + " lacks the identifier or the locale");
            }

            File target = getModuleFolder(module.getIdentifier());
            LocalizationModule installed = readInstalled(target);
            if (installed != null && request.getImportMode() == ImportLocalizationModuleRequest.IMPORT_MODE.UPGRADE
                && DatabaseManagementService.compareVersions(installed.getVersion(), module.getVersion()) >= 0) {
                alerter.l7info("services.expert.localization.import.module.skipped", module.getIdentifier(), installed.getVersion());
                success = true;
                return installed;
            }

            extract(zip, staging);
            FileUtils.deleteDirectory(target);
            FileUtils.moveDirectory(staging, target);
            alerter.l7info("services.expert.localization.import.module.done", module.getIdentifier(), module.getLocale(), module.getVersion());
            success = true;
            return module;
        } catch (ExpertLocalizationServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ExpertLocalizationServiceException(e);
        } finally {
            FileUtils.deleteQuietly(staging);
            ImportLocalizationModuleRequest.DELETE_MODE mode = request.getSourceFileDeleteMode();
            if (mode == ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_DELETE
                || (mode == ImportLocalizationModuleRequest.DELETE_MODE.DELETE_ON_SUCCESS && success)) {
                FileUtils.deleteQuietly(source);
            }
        }
    }

    static LocalizationModule readMetadata(InputStream in) throws IOException {
        Properties metadata = new Properties();
        metadata.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return new LocalizationModule()
            .setIdentifier(metadata.getProperty("identifier"))
            .setLocale(metadata.getProperty("locale"))
            .setName(metadata.getProperty("name"))
            .setDisplayName(metadata.getProperty("displayName"))
            .setVersion(metadata.getProperty("version", "0"));
    }

    /**
     * The module installed in the folder, or null.
     */
    static LocalizationModule readInstalled(File folder) throws IOException {
        File metadata = new File(folder, ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT);
        if (!metadata.isFile()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(metadata.toPath())) {
            return readMetadata(in);
        }
    }

    private static void extract(ZipFile zip, File folder) throws Exception {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            File target = new File(folder, entry.getName()).getCanonicalFile();
            if (!target.toPath().startsWith(folder.getCanonicalFile().toPath())) {
                throw new ExpertLocalizationServiceException("Bad entry in localization bundle: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            target.getParentFile().mkdirs();
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (entry.getName().endsWith(".js")) {
                parseJavascriptLocalization(Files.readString(target.toPath(), StandardCharsets.UTF_8));
            }
        }
    }
}
