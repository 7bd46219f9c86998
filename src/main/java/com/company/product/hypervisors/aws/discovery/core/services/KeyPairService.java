/*
 * Reads EC2 key pair records through the shared GenericResolver and creates new key pairs, either
 * in AWS or in an emulator. The read methods filter on the "region" attribute, adding an exact
 * name or a partial-name search with paging, and counting uses the same search filters.
 * createKeyPair resolves the region, gets the key name, material and fingerprint from the emulator
 * outside production mode or from a real EC2 client built from the region's discovery item
 * credentials, and then saves a new KeyPair entity. Every method turns any failure into
 * KeyPairServiceException, and a duplicate key name gets a localized message.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.emulation.plugin.aws.util.EmulatedAwsEc2Cloud;
import com.company.product.hypervisors.aws.discovery.core.exception.KeyPairServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;

@Service
public class KeyPairService {
    /**
     * Resolver used for every query and for the final save in createKeyPair.
     */
    @Autowired
    private GenericResolver gr;

    public List<KeyPair> getByRegion(Region region) throws KeyPairServiceException {
        try {
            return gr.getMultipleByAttribute(KeyPair.class,
                                             null,
                                             "region",
                                             region);
        } catch (Throwable t) {
            // Catching Throwable means checked exceptions, runtime exceptions and errors alike
            // reach callers as one exception type with the original as cause.
            throw new KeyPairServiceException(t);
        }
    }

    /**
     * Returns one page of the region's key pairs whose name partially matches searchPhrase,
     * beginning at start with at most count entries.
     */
    public List<KeyPair> getByRegion(Region region, String searchPhrase, int start, int count) throws KeyPairServiceException {
        try {
            return gr.searchPageByPartialName(KeyPair.class,
                                              searchPhrase,
                                              start,
                                              count,
                                              "region",
                                              region);
        } catch (Throwable t) {
            throw new KeyPairServiceException(t);
        }
    }

    /**
     * Applies the same region and partial-name filter as the paged getByRegion, so the two
     * together give one page plus the total needed for paging.
     */
    public int countByRegion(Region region, String searchPhrase) throws KeyPairServiceException {
        try {
            return gr.countByPartialName(KeyPair.class,
                                         searchPhrase,
                                         "region",
                                         region);
        } catch (Throwable t) {
            throw new KeyPairServiceException(t);
        }
    }

    /**
     * Matches on both region and exact name; createKeyPair treats a null result as meaning no key
     * pair of that name exists yet.
     */
    public KeyPair getByRegionAndKeyName(Region region, String keyName) throws KeyPairServiceException {
        try {
            return gr.getSingleByAttribute(KeyPair.class,
                                           null,
                                           "region",
                                           region,
                                           "name",
                                           keyName);
        } catch (Throwable t) {
            throw new KeyPairServiceException(t);
        }
    }

    /**
     * A writable transaction is needed because the method ends by saving a new entity.
     */
    @Transactional(readOnly = false)
    public KeyPair createKeyPair(String regionVid, String keyPairName) throws KeyPairServiceException {
        // Declared outside the try so the catch block can put the region name in the duplicate
        // message; it is still null if resolving the region fails.
        String regionName = null;
        try {
            Region region = InventoryUtils.getExisting(gr,
                                                       regionVid);
            regionName = region.getName();

            // The discovery item supplies the access key and secret key for the real EC2 client
            // and also feeds the uuid derivation below.
            AwsDiscoveryItem di = region.getDiscoveryItem();

            CreateKeyPairResponse ckpResult;
            // Outside production mode no AWS call is made; the emulator is told whether a stored
            // key pair with this name already exists in the region, so it can reproduce the
            // duplicate-name case.
            if (!VersionService.isProductionMode()) {
                ckpResult = EmulatedAwsEc2Cloud.emulatedKeyPair(keyPairName, getByRegionAndKeyName(region, keyPairName) != null);
            } else {
                // try-with-resources closes the client right after the single createKeyPair call;
                // the region's uuid is passed as the third argument.
                try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid())) {

                    CreateKeyPairRequest createKeyPairRequest = CreateKeyPairRequest.builder()
                                                                                    .keyName(keyPairName)
                                                                                    .build();
                    ckpResult = ec2.createKeyPair(createKeyPairRequest);
                }

            }

            // One timestamp is used for both added and updated, so a new record starts with equal
            // values.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The uuid is derived from the discovery item, the region uuid and the key name
            // returned by EC2, not the requested name.
            KeyPair keyPair = new KeyPair()
                                      .setUuid(DiscoveryUtils.toUuid(di,
                                                                     region.getUuid(),
                                                                     ckpResult.keyName()))
                                      .setRegion(region)
                                      .setName(ckpResult.keyName())
                                      .setKeyMaterial(ckpResult.keyMaterial())
                                      .setFingerprint(ckpResult.keyFingerprint())
                                      .setAdded(now)
                                      .setUpdated(now);
            // Marks the record NORMAL, the condition value that the product-created lookups in
            // SubnetService filter on.
            keyPair.setCondition(Hierarchical.CONDITION.NORMAL);

            return gr.save(keyPair);
        } catch (Throwable t) {
            // A duplicate-name failure becomes a localized message built from the key name and the
            // region name; any other failure is wrapped with its original cause.
            if (AwsUtils.isKeyPairDuplicatedException(t)){
                throw new KeyPairServiceException(Lang.get("aws.services.inventory.duplicate.key.pair", keyPairName, regionName));
            }else {
                throw new KeyPairServiceException(t);
            }
        }
    }
}
