package com.company.product.services.activity.core.call;

public class ListActivitiesResponse {
}
