package com.company.product.services.authentication.core.utils;

public class RememberMeUtils {
}
