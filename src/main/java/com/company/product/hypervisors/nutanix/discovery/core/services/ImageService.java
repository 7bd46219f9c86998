package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.api.ImagesApi;
import io.swagger.client.model.CreateDtoAcropolisImageImportSpecDTO;
import io.swagger.client.model.CreateDtoAcropolisImageSpecDTO;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Disk images in the image service of a Nutanix cluster, which new VMs clone their disks from.
 */
@Service("NutanixImageService")
public class ImageService {

    private static final String DISK_IMAGE = "DISK_IMAGE";

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The images of the cluster.
     */
    public GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt getImages(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try (ApiClient2 apiClient = NutanixUtils.createImageApiClient(discoveryItem)) {
            return new ImagesApi(apiClient).getImages();
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Creates a disk image in the storage container: uploads the local file, or has the cluster
     * fetch the image from the URL (checked against the checksum when one is given). Waits until
     * the image is ready.
     */
    public CreateImageResponse createImage(CreateImageRequest request) throws NutanixDiscoveryServiceException {
        NutanixDiscoveryItem di = request.getDiscoveryItem();
        ProgressListener pl = request.getProgressListener();
        try (ApiClient2 apiClient = NutanixUtils.createImageApiClient(di)) {
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.image.create.start", request.getImageName(),
                    request.isUploadFile() ? request.getImageFile() : request.getDiskUrl());
            ImagesApi imagesApi = new ImagesApi(apiClient);
            CreateDtoAcropolisImageSpecDTO spec = new CreateDtoAcropolisImageSpecDTO()
                    .setName(request.getImageName())
                    .setAnnotation(request.getDescription())
                    .setImageType(DISK_IMAGE);
            if (!request.isUploadFile()) {
                spec.setImageImportSpec(new CreateDtoAcropolisImageImportSpecDTO()
                        .setStorageContainerUuid(request.getStorageContainerUuid())
                        .setUrl(request.getDiskUrl())
                        .setChecksumType(toChecksumType(request.getDiskChecksum()))
                        .setChecksum(request.getDiskChecksum()));
            }
            GetDtoErgonTaskDTO task = waitForTask(imagesApi.createImage(spec), pl, apiClient);
            if (task.getEntityList() == null || task.getEntityList().isEmpty()) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.create.no.image", request.getImageName()));
            }
            String imageUuid = task.getEntityList().getFirst().getEntityId();

            if (request.isUploadFile()) {
                long length = request.getImageFile().length();
                waitForTask(imagesApi.uploadImage(imageUuid, request.getStorageContainerUuid(), request.getImageFile(),
                        (written, total, done) -> {
                            if (pl != null && length > 0) {
                                pl.report((int) Math.min(99, written * 100 / length));
                            }
                        }), pl, apiClient);
            }

            GetDtoAcropolisImageInfoDTO image = imagesApi.getImage(imageUuid);
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.image.create.end", request.getImageName(), imageUuid);
            return CreateImageResponse.success()
                    .setImageUuid(imageUuid)
                    .setVmDiskId(image.getVmDiskId())
                    .setStorageContainerUuid(image.getStorageContainerUuid())
                    .setVmDiskSize(image.getVmDiskSize());
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private GetDtoErgonTaskDTO waitForTask(CreateDtoAcropolisReturnValueDTOTaskIdDTO taskId, ProgressListener pl, ApiClient2 apiClient) throws Exception {
        GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(taskId == null ? null : taskId.getTaskUuid(), pl, apiClient);
        if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.create.failed", NutanixUtils.getTaskFailReason(task)));
        }
        return task;
    }

    /**
     * The checksum type by its length in hex digits: 64 for SHA-256, 40 for SHA-1; none without a
     * checksum.
     */
    private static String toChecksumType(String checksum) {
        if (checksum == null || checksum.isBlank()) {
            return null;
        }
        return checksum.trim().length() == 40 ? "SHA_1" : "SHA_256";
    }
}
