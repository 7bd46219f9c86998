package com.company.product.dto;

/**
 * Two values held together.
 */
public interface Pair<A, B> {

	A getOne();

	B getTwo();
}
