/*
 * Discovers the blob containers of one Azure storage account and diffs two discovery snapshots.
 * discover signs in under a deadline and checks that the subscription is enabled. It then records
 * the account type and access tier on the discovery item and calls collectAzureBlobEntities, which
 * turns each listed container into an AzureBlobContainer in the shared context and reports
 * progress. compare matches an earlier context with a new one by container name and sorts the
 * containers into insert, delete and update contexts. Container uuids join the storage account
 * name and the container name.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.AccountKind;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.SkuName;
import com.azure.storage.blob.models.StorageAccountInfo;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureAccountTypeException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryInterruptedException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryTimeoutException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureSubscriptionNotEnabledException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DiscoveryUtils
{
  /**
   * Joins account and container name in createUuid; for example, account "acct" and container
   * "logs" give "acct_logs".
   */
  private static final String UUID_SEPARATOR = "_";

  public static AzureDiscoveryContext discover(
    AzureDiscoveryItem di,
    HypervisorDiscoveryService hypervisorDiscoveryService,
    DateTime timestamp,
    Alerter alerter
  ) throws HypervisorDiscoveryServiceException, AzureSubscriptionNotEnabledException, AzureAccountTypeException,
    AzureDiscoveryTimeoutException, AzureDiscoveryInterruptedException
  {
    // The container loop reports up to at most 80 through its own counter, and this counter then
    // jumps to 100 once collection finishes.
    int progress = 0;
    final int progressPerRegion = 100;

    final String storageAccountName = di.getStorageAccount();

    final String tenantId = di.getTenantId();
    final String clientId = di.getClientId();
    final String clientSecret = di.getClientSecret();

    // create message
    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "azure.services.discovery.starting1", di.getId());

    // The list must exist before collection, because collectAzureBlobEntities appends to it rather
    // than creating it.
    AzureDiscoveryContext azureDiscoveryContext = new AzureDiscoveryContext();
    azureDiscoveryContext.setAzureBlobContainers(new ArrayList<AzureBlobContainer>());

    // sign in with the given microsoft credentials
    AzureBlobUtils.AzureStorageManagers azureStorageManagers = AzureCallDeadline.call(
      () -> AzureBlobUtils.createAzureStorageManagers(tenantId, clientId, clientSecret),
      "azure.services.discovery.item.timeout.op.signin"
    );

    // Checked before any storage call, so a disabled subscription fails with its display name
    // instead of a later, less specific error.
    boolean isSubscriptionEnabled = AzureBlobUtils.isSubscriptionEnabled(azureStorageManagers);
    if (!isSubscriptionEnabled)
    {
      throw new AzureSubscriptionNotEnabledException(AzureBlobUtils.getSubscriptionDisplayName(azureStorageManagers));
    }

    // get storage account object to determine account type and access tier
    StorageAccount storageAccount = AzureCallDeadline.call(
      () -> AzureBlobUtils.getStorageAccount(azureStorageManagers, storageAccountName),
      "azure.services.discovery.item.timeout.op.storage.account"
    );

    // Needs the storage account fetched above. The type may be set to null when the account info
    // is incomplete, and an unsupported kind aborts discovery with AzureAccountTypeException
    // before any container is listed.
    di.setStorageAccountType(getStorageAccountType(storageAccount, alerter));
    di.setAccessTier(getAccessTier(storageAccount));

    // create blob service client for azure blob discovery
    BlobServiceClient blobServiceClient =
      AzureBlobUtils.createAzureBlobClient(storageAccountName, tenantId, clientId, clientSecret);

    // collect azure blob entities
    collectAzureBlobEntities(di, azureDiscoveryContext, blobServiceClient, hypervisorDiscoveryService, timestamp, alerter);

    // Sets progress to exactly 100, replacing whatever partial value the container loop reported
    // last.
    progress += progressPerRegion;
    hypervisorDiscoveryService.setProgress(di, progress);

    return azureDiscoveryContext;
  }

  public static void collectAzureBlobEntities(
    AzureDiscoveryItem di,
    AzureDiscoveryContext azureDiscoveryContext,
    BlobServiceClient blobServiceClient,
    HypervisorDiscoveryService hypervisorDiscoveryService,
    DateTime timestamp,
    Alerter alerter
  ) throws HypervisorDiscoveryServiceException, AzureDiscoveryTimeoutException, AzureDiscoveryInterruptedException
  {
    // list azure blob containers (blocking)
    List<BlobContainerItem> blobContainerItems = AzureCallDeadline.call(
      () -> AzureBlobUtils.getListAzureBlobContainers(blobServiceClient),
      "azure.services.discovery.item.timeout.op.containers"
    );
    // An empty listing leaves the context list empty and sends no progress updates. It also avoids
    // dividing by zero below.
    if (blobContainerItems.size() > 0)
    {
      int progress = 0;
      // Integer division: 3 containers give 26 each, so reports are 26, 52 and 78. With more than
      // 80 containers the step is 0 and progress stays 0 until discover sets 100.
      final int progressPerBlobContainer = 80 / blobContainerItems.size();

      // Each container becomes one record with added and updated both set to the same discovery
      // timestamp. A null immutable-storage-with-versioning flag is treated as no object lock
      // support.
      for (BlobContainerItem containerItem : blobContainerItems)
      {
        // create message
        alerter.l7info(
          Options.prefixedBy(new Identifiable[]{di}),
          "azure.services.discovery.starting3",
          AzureConstants.TYPE.AZURE_BLOB_CONTAINER, containerItem.getName()
        );

        // create container
        AzureBlobContainer azureBlobContainer = new AzureBlobContainer()
          .setName(containerItem.getName())
          .setDiscoveryItem(di)
          .setUrl(blobServiceClient.getAccountUrl() + "/" +containerItem.getName())
          .setType(AzureBlobContainer.TYPE.AZURE_BLOB_CONTAINER)
          .setAdded(timestamp)
          .setUpdated(timestamp)
          .setUuid(createUuid(di, containerItem.getName()))
          .setSupportObjectLock(containerItem.getProperties().isImmutableStorageWithVersioningEnabled() == null ?
            false :
            containerItem.getProperties().isImmutableStorageWithVersioningEnabled().booleanValue());
        // Every freshly discovered container starts in NORMAL condition.
        azureBlobContainer.setCondition(Hierarchical.CONDITION.NORMAL);

        // store instance and inform hypervisor-discovery about progress
        azureDiscoveryContext.getAzureBlobContainers().add(azureBlobContainer);

        progress += progressPerBlobContainer;
        hypervisorDiscoveryService.setProgress(di, progress);
      }
    }
  }

  /**
   * Returns null, without an exception, when the account info, its kind or its SKU is missing.
   * Otherwise it either maps the kind or throws AzureAccountTypeException.
   */
  private static AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE getStorageAccountType(StorageAccount storageAccount, Alerter alerter)
    throws AzureAccountTypeException, AzureDiscoveryTimeoutException, AzureDiscoveryInterruptedException
  {
    StorageAccountInfo storageAccountInfo = AzureCallDeadline.call(
      () -> AzureBlobUtils.getStorageAccountInfo(storageAccount),
      "azure.services.discovery.item.timeout.op.account.info"
    );
    // Both kind and SKU are required, because the premium check below reads both.
    if (storageAccountInfo != null && storageAccountInfo.getAccountKind() != null && storageAccountInfo.getSkuName() != null)
    {
      SkuName skuName = storageAccountInfo.getSkuName();
      AccountKind accountKind = storageAccountInfo.getAccountKind();

      // PREMIUM_LRS storage accounts are only supported as block blob storage
      if (skuName.equals(SkuName.PREMIUM_LRS) && !accountKind.equals(AccountKind.BLOCK_BLOB_STORAGE))
      {
        // Example: a PREMIUM_LRS account of kind STORAGE_V2 is rejected here even though
        // STORAGE_V2 is mapped below.
        throw new AzureAccountTypeException();
      }

      AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE storageAccountType;
      // Maps the four accepted account kinds one to one onto the discovery item's own enum.
      switch (accountKind)
      {
        case STORAGE:
          storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.STORAGE;
          break;
        case BLOB_STORAGE:
          storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.BLOB_STORAGE;
          break;
        case STORAGE_V2:
          storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.STORAGE_V2;
          break;
        case BLOCK_BLOB_STORAGE:
          storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.BLOCK_BLOB_STORAGE;
          break;
        // Any other kind is logged through the alerter with the kind in the message and then
        // rejected.
        default:
          alerter.error(
            Lang.get(
              "azure.services.discovery.item.storage.account.type.not.supported",
              accountKind
            )
          );
          throw new AzureAccountTypeException();
      }

      return storageAccountType;
    }
    return null;
  }

  /**
   * Returns null when the account or its tier is missing, and also for any tier outside the four
   * handled cases, since accessTier starts as null and no default branch sets it.
   */
  private static AzureDiscoveryItem.ACCESS_TIER getAccessTier(StorageAccount storageAccount)
  {
    if (storageAccount != null && storageAccount.accessTier() != null)
    {
      AzureDiscoveryItem.ACCESS_TIER accessTier = null;
      switch (storageAccount.accessTier())
      {
        case HOT:
          accessTier = AzureDiscoveryItem.ACCESS_TIER.HOT;
          break;

        case COOL:
          accessTier = AzureDiscoveryItem.ACCESS_TIER.COOL;
          break;

        case PREMIUM:
          accessTier = AzureDiscoveryItem.ACCESS_TIER.PREMIUM;
          break;

        case COLD:
          accessTier = AzureDiscoveryItem.ACCESS_TIER.COLD;
          break;
      }

      return accessTier;
    }

    return null;
  }

  /**
   * Matches on name only, not uuid or identity, and scans the whole list. compare calls it inside
   * loops, so the diff grows with the product of old and new list sizes.
   */
  public static boolean contains(final List<? extends Identifiable> container, Identifiable itemToCheck)
  {
    for (Identifiable item : container)
    {
      if (item.getName().equals(itemToCheck.getName()))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * The name parameter is passed straight to getItem, which compares it with each item's uuid. No
   * match throws FeatureNotSupportedException instead of returning null.
   */
  private static <T extends IdentifiableUuid> T getExistingItem(final List<T> container, String name)
  {
    T item = getItem(container, name);
    if (item == null)
    {
      throw new FeatureNotSupportedException("cannot get item with name: " + name);
    }

    return item;
  }

  /**
   * Returns the first item whose uuid equals the argument, or null when none does.
   */
  private static <T extends IdentifiableUuid> T getItem(final List<T> container, String uuid)
  {
    for (T item : container)
    {
      if (item.getUuid().equals(uuid))
      {
        return item;
      }
    }

    return null;
  }

  /**
   * Fills the three caller-supplied lists in three passes: new-only names go to insert, old-only
   * names go to delete, and the remaining old items go to update.
   */
  private static void compareAzureBlobContainer(
    AzureDiscoveryContext newContext,
    AzureDiscoveryContext oldContext,
    List<AzureBlobContainer> insertAzureBlobContainers,
    List<AzureBlobContainer> deleteAzureBlobContainers,
    List<AzureBlobContainer> updateAzureBlobContainers,
    Alerter alerter
  )
  {
    List<AzureBlobContainer> newAzureBlobContainers = newContext.getAzureBlobContainers();
    List<AzureBlobContainer> oldAzureBlobContainers = oldContext.getAzureBlobContainers();

    // A new container whose name has no match among the old ones is an insert.
    for (AzureBlobContainer newAzureBlobContainer : newAzureBlobContainers)
    {
      if (!contains(oldAzureBlobContainers, newAzureBlobContainer))
      {
        insertAzureBlobContainers.add(newAzureBlobContainer);
      }
    }

    // An old container whose name is missing from the new discovery is a delete.
    for (AzureBlobContainer oldAzureBlobContainer : oldAzureBlobContainers)
    {
      if (!contains(newAzureBlobContainers, oldAzureBlobContainer))
      {
        deleteAzureBlobContainers.add(oldAzureBlobContainer);
      }
    }

    // This pass relies on the insert and delete lists already being filled by the two loops above.
    for (AzureBlobContainer oldAzureBlobContainer : oldAzureBlobContainers)
    {
      if (!contains(insertAzureBlobContainers, oldAzureBlobContainer) && !contains(deleteAzureBlobContainers, oldAzureBlobContainer))
      {
        // Finds the new counterpart by uuid. Because createUuid builds the uuid from account and
        // container name, the same name under the same account yields the same uuid. If no uuid
        // matches, FeatureNotSupportedException propagates out of compare.
        AzureBlobContainer newAzureBlobContainer = getExistingItem(newAzureBlobContainers, oldAzureBlobContainer.getUuid());
        // Mutates the old object in place: updated, metadata and the object-lock flag come from
        // the new discovery, while fields such as added and uuid keep their old values.
        oldAzureBlobContainer.setUpdated(newAzureBlobContainer.getUpdated())
          .setMetadata(newAzureBlobContainer.getMetadata()).setSupportObjectLock(newAzureBlobContainer.getSupportObjectLock());

        updateAzureBlobContainers.add(oldAzureBlobContainer);
      }
    }
  }

  /**
   * Builds fresh lists on every call and wraps each in its own context. Update entries are the old
   * context's objects, already modified by the comparison.
   */
  public static AzureComparedContext compare(AzureDiscoveryContext newContext, AzureDiscoveryContext initialContext, Alerter alerter)
  {
    List<AzureBlobContainer> insertAzureBlobContainers = new ArrayList<>();
    List<AzureBlobContainer> deleteAzureBlobContainers = new ArrayList<>();
    List<AzureBlobContainer> updateAzureBlobContainers = new ArrayList<>();

    // compare azure blob containers
    compareAzureBlobContainer(newContext, initialContext,
      insertAzureBlobContainers, deleteAzureBlobContainers, updateAzureBlobContainers, alerter);

    AzureDiscoveryContext insertModel = new AzureDiscoveryContext();
    insertModel.setAzureBlobContainers(insertAzureBlobContainers);

    AzureDiscoveryContext deleteModel = new AzureDiscoveryContext();
    deleteModel.setAzureBlobContainers(deleteAzureBlobContainers);

    AzureDiscoveryContext updateModel = new AzureDiscoveryContext();
    updateModel.setAzureBlobContainers(updateAzureBlobContainers);

    return new AzureComparedContext().setInsertContext(insertModel).setDeleteContext(deleteModel).setUpdateContext(updateModel);
  }

  /**
   * No escaping is done, so names containing the separator can combine into identical uuids, for
   * example "a" with "b_c" and "a_b" with "c".
   */
  public static String createUuid(AzureDiscoveryItem di, String azureBlobEntityName)
  {
    return di.getStorageAccount() + UUID_SEPARATOR + azureBlobEntityName;
  }
}
