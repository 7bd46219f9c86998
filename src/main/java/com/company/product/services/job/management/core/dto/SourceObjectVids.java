/*
 * Turns source objects into immutable holders of their id and four vid strings, one holder per
 * element, in input order.
 */
package com.company.product.services.job.management.core.dto;

import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SourceObjectVids {

    private final Long id;

    private final String sourceVid;
    private final String savepointVid;
    private final String targetLuVid;
    private final String targetStorageVid;

    public static List<SourceObjectVids> of(List<? extends SourceObject> sourceObjects) {
        // Sizing to the input avoids regrowth; a null input gives capacity 0 and skips the loop,
        // so the result is an empty list, never null.
        ArrayList<SourceObjectVids> projections = new ArrayList<>(sourceObjects == null ? 0 : sourceObjects.size());

        if (sourceObjects != null) {
            for (SourceObject sourceObject : sourceObjects) {
                // Each element must be non-null because its getters are called directly.
                projections.add(new SourceObjectVids(sourceObject.getId(),
                        sourceObject.getSourceVid(),
                        sourceObject.getSavepointVid(),
                        sourceObject.getTargetLuVid(),
                        sourceObject.getTargetStorageVid())
                );
            }
        }

        return projections;
    }
}
