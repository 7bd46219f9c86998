package com.company.product.hypervisors.aws.encryption.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.services.core.dao.GenericResolver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.EncryptResponse;

/**
 * Stored KMS keys, and encryption of backup encryption hashes with them.
 */
@Service
public class KmsKeyService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;

    public KmsKey get(Long id) {
        return id == null ? null : gr.get(KmsKey.class, id);
    }

    public List<KmsKey> get(Region region) {
        return gr.getMultipleByAttribute(KmsKey.class, null, "region", region);
    }

    /**
     * Encrypts the text with the KMS key in the region, using the credentials of the region's
     * account.
     *
     * @return the ciphertext (Base64) and the id of the AWS account that owns the key
     */
    public Pair<String, String> encryptedByKms(Region region, String plainText, String kmsKeyId) {
        AwsDiscoveryItem di = gr.reattach(region.getDiscoveryItem());
        try (KmsClient kms = createClient(di, region.getUuid())) {
            EncryptResponse response = kms.encrypt(r -> r.keyId(kmsKeyId)
                    .plaintext(SdkBytes.fromString(plainText, StandardCharsets.UTF_8)));
            String cipherText = Base64.getEncoder().encodeToString(response.ciphertextBlob().asByteArray());
            // The key ARN reads arn:partition:kms:region:account:key/id.
            String accountId = response.keyId().split(":")[4];
            return new ImmutablePair<>(cipherText, accountId);
        }
    }

    /**
     * Decrypts a ciphertext made by encryptedByKms, with the credentials of an accessible
     * discovery item of the AWS account.
     */
    public String decryptByKms(String cipherText, String accountId, String regionId, String kmsKeyId) {
        AwsDiscoveryItem di = awsDiscoveryItemService.getDiscoveryItemByAccountId(accountId).stream()
                .filter(AwsDiscoveryItem::isAccessible)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No accessible AWS account " + accountId));
        try (KmsClient kms = createClient(di, regionId)) {
            return kms.decrypt(r -> r.keyId(kmsKeyId)
                    .ciphertextBlob(SdkBytes.fromByteArray(Base64.getDecoder().decode(cipherText))))
                    .plaintext().asString(StandardCharsets.UTF_8);
        }
    }

    private static KmsClient createClient(AwsDiscoveryItem di, String regionId) {
        return KmsClient.builder()
                .region(software.amazon.awssdk.regions.Region.of(regionId))
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(di.getAccessKey(), di.getSecretAccessKey())))
                .build();
    }
}
