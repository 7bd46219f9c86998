package com.company.product.hypervisors.office365.constants;

public class Office365Constants {
}
