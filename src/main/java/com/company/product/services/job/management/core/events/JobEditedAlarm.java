package com.company.product.services.job.management.core.events;

public class JobEditedAlarm {
}
