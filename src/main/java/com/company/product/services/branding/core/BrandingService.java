package com.company.product.services.branding.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Serves the branding images and the images uploaded in an image session. The image sessions a
 * previous run of the product left open are removed when the tenant comes up again.
 */
@Service
public class BrandingService implements TenantLifecycleAware {

    /**
     * The kinds of branding image, each resized to its own size.
     */
    public enum RESIZE_TYPE {
        TYPE_LOGO, TYPE_BG, TYPE_ICON, TYPE_FOOTER, TYPE_TENANT
    }

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isStartup()) {
            return;
        }
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                File[] sessions = storageFolderService.getFolder("temp")
                        .listFiles(file -> file.isDirectory() && file.getName().startsWith("branding-"));
                if (sessions != null) {
                    for (File session : sessions) {
                        FileUtils.deleteQuietly(session);
                    }
                }
            }
        }.runAsSystemNoException(request.getTid());
    }

    /**
     * Returns the content of a branding image, given its path as stored in the branding settings.
     *
     * @throws IOException when the path is not that of a branding image, or the file can't be read
     */
    public byte[] getImageByPath(String path) throws IOException {
        if (path == null || !brandingResolver.getRawImagePaths().containsValue(path)) {
            throw new IOException("Not a branding image: " + path);
        }
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Returns the images uploaded in a session, in name order, for the caller to move away; null when the session
     * holds no image.
     */
    public File[] getSessionImagesAndClose(String sessionUuid) {
        File sessionDir = new File(storageFolderService.getFolder("temp"), "branding-" + new File(sessionUuid).getName());
        File[] images = sessionDir.listFiles(File::isFile);
        if (images == null || images.length == 0) {
            return null;
        }
        Arrays.sort(images);
        return images;
    }
}
