package com.company.product.hypervisors.quobject.discovery.core.call;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;

import software.amazon.awssdk.services.s3.model.Bucket;

@AllArgsConstructor
@Getter(onMethod = @__(@Generated))
public class CollectQuObjectBucketsResponse {

    private boolean accessible;
    private Throwable accessibilityCheckException;
    private Map<String, List<Bucket>> buckets;
    private List<Bucket> allBuckets;
    private List<String> unlocatedBuckets;
}
