package com.company.product.hypervisors.oraclerman.rman.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An incarnation of the database (V$DATABASE_INCARNATION): its key and where it was reset.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseIncarnation implements Comparable<OracleRmanDatabaseIncarnation> {

    private Long incKey;
    private Long resetScn;
    private DateTime resetTime;

    /** Incarnations order by key. */
    @Override
    public int compareTo(OracleRmanDatabaseIncarnation other) {
        return incKey.compareTo(other.incKey);
    }
}
