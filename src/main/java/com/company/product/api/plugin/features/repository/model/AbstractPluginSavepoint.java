package com.company.product.api.plugin.features.repository.model;

import java.util.List;

import org.joda.time.DateTime;

import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_QUALITY;
import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_TYPE;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint (recovery point) of a backup object, as a plugin stores it in a repository. Each
 * hypervisor adds what it needs to restore the machine.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "sourceItemMetadata")
public abstract class AbstractPluginSavepoint {
	private String uuid;
	private String name;
	private DateTime created;
	private SAVEPOINT_TYPE type;
	private SAVEPOINT_QUALITY quality;
	/** Bytes the savepoint takes in the repository. */
	private Long consumedSize;
	/** Bytes of the savepoint before compression and deduplication. */
	private Long uncompressedSize;
	private byte[] sourceItemMetadata;
	/** The savepoint cannot be removed before this date; null when it is not locked. */
	private DateTime retainUntilDate;
	private String previousSavepointUuid;
	private String internalSavepointIdentifier;
	/** The tape backup holding this savepoint, for savepoints on tape. */
	private String tapeBackupUuid;
	/** For savepoints on tape: whether this part is the last of the savepoint; null when not split. */
	private Boolean last;
	private Integer blockSize;
	private List<PboDisk> virtualDisks;
	private List<PboNic> virtualNics;
}
