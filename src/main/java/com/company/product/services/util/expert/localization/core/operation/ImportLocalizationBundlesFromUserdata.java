/*
 * Imports localization bundle zips found in the userdata folder. It lists files whose names start
 * with the hyphenated import prefix and end in .zip, then hands each one to
 * ImportLocalizationModuleOperation in force-upgrade mode. Files are handled one at a time; a file
 * is deleted only after its import returns normally, and a failure is logged and the loop goes on.
 * Errors outside the per-file loop, such as a failed listing, are wrapped in
 * ExpertLocalizationServiceException.
 */
package com.company.product.services.util.expert.localization.core.operation;

import static com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants.IMPORT_LOCALIZATION_BUNDLE_PREFIX;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.FileUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportLocalizationBundlesFromUserdata extends AbstractLocalizationOperation {

    @Autowired
    private ImportLocalizationModuleOperation importLocalizationModuleOperation;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run() throws ExpertLocalizationServiceException {

        try {

            //find localization bundle files in userdata
            var candidates = FileUtils.listFiles(new File("userdata").toURI().toURL(), (dir, name) -> name.startsWith(IMPORT_LOCALIZATION_BUNDLE_PREFIX) && name.endsWith(".zip"), false);

            // The start message, with the count and folder name, is logged only when at least one
            // candidate exists.
            if (!candidates.isEmpty()){
                alerter.l7info("services.expert.localization.import.userdata.start", candidates.size(), "userdata");

                //try to import module, delete only if successful
                for (var resultingFile : candidates) {
                    var file = new File(resultingFile.getAbsPath());
                    // ALWAYS_KEEP leaves the source file to this loop, which deletes it itself
                    // only on success.
                    var importRequest = new ImportLocalizationModuleRequest()
                            .setFile(file)
                            .setImportMode(ImportLocalizationModuleRequest.IMPORT_MODE.FORCE_UPGRADE)
                            .setSourceFileDeleteMode(ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_KEEP);

                    // Catching per file keeps one bad bundle from stopping the rest; the failed
                    // zip stays in userdata and is picked up again on the next run.
                    try {
                        importLocalizationModuleOperation.run(importRequest);
                        FileUtils.deleteQuietly(file); //delete if successfully imported
                    } catch (Throwable t) {
                        alerter.l7warn("services.expert.localization.import.module.failed", file);
                        alerter.warn(t);
                    }

                }
            }

        } catch (Throwable t) {
            // Any Throwable from listing or URL building ends up here, including Errors, wrapped
            // in the service exception.
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
