/*
 * Holds the metadata stored with a self-backup savepoint: format version (starting at 1), the
 * encryption flag with its salt and IV, encryption info and S3 storage class.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SelfBackupMetadata {
  private int version = 1;
  private boolean encrypted;
  private String salt;
  private String iv;
  private BackupEncryptionInfo backupEncryptionInfo;
  private PluginConstants.S3_STORAGE_CLASS s3StorageClass;
}
