package com.company.product.api.hypervisors.aws.globalsearch.dto.replica;

import org.joda.time.DateTime;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaAwsInfoDto extends ReplicaInfoDto {
	private String name;
	private String region;
	private Integer savePointCount;
	private DateTime lastCreatedSavePoint;
	private Integer jobCount;
	private boolean poweredOn;
}
