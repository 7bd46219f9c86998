/*
 * Holds the outcome of destroying savepoints of a backup object: which savepoint UUIDs and ids
 * were removed, which repositories were touched, whether the object is gone, and any repository or
 * federated-member failure. Lombok generates chained getters and setters, toString, and
 * equals/hashCode over every field.
 */
package com.company.product.services.backup.discovery.call;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class DestroyBackupObjectSavepointResponse {

    List<String> actuallyRemovedSavepointUuids;
    List<Long> actuallyRemovedSavepointIds;

    /** Repositories actually affected by this op. */
    List<Long> actuallyRepositoryIds;

    /** Whether the backup object was absent at the end of the op. */
    boolean physicalBackupObjectAbsent;

    /**
     * Sets only the three success lists. The failure fields stay null, the absence flag stays
     * false, and the two list defaults apply. There is no no-argument constructor.
     */
    public DestroyBackupObjectSavepointResponse(
        List<String> actuallyRemovedSavepointUuids,
        List<Long> actuallyRemovedSavepointIds,
        List<Long> actuallyRepositoryIds
    ) {
        this.actuallyRemovedSavepointUuids = actuallyRemovedSavepointUuids;
        this.actuallyRemovedSavepointIds = actuallyRemovedSavepointIds;
        this.actuallyRepositoryIds = actuallyRepositoryIds;
    }

    RepositoryCallResponse repositoryFailure;
    Long repositoryFailureId;
    /**
     * This default is an immutable empty list, so adding to it throws
     * UnsupportedOperationException; replace it through the setter instead.
     * alreadyAbsentSavepointIds, by contrast, starts as a mutable list.
     */
    List<FederatedMemberReadWriteFailure> federatedMemberReadWriteFailures = List.of();

    /** Requested but not actually found in the repository. */
    List<Long> alreadyAbsentSavepointIds = new ArrayList<>();

    public record FederatedMemberReadWriteFailure(
        Long repositoryId,
        String name,
        String location
    ) {}

}
