package com.company.product.dto;

/**
 * Three values held together.
 */
public interface Triplet<A, B, C> {

	A getOne();

	B getTwo();

	C getThree();
}
