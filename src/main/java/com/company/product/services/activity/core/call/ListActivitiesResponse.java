package com.company.product.services.activity.core.call;

import com.company.product.services.activity.core.model.Activity;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A page of activities and how many there are in all.
 */
@Getter
@RequiredArgsConstructor
public class ListActivitiesResponse {

    private final List<Activity> activities;
    private final long totalCount;
}
