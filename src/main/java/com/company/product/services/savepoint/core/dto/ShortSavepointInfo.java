package com.company.product.services.savepoint.core.dto;

import org.joda.time.DateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The few properties of a savepoint that lists of savepoints show.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ShortSavepointInfo {

    private String vid;

    private String name;

    private String uuid;

    private Long hwVersion;

    private String hwUuid;

    private DateTime created;
}
