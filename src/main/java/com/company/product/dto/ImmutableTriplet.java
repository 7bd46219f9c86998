package com.company.product.dto;

import java.util.Objects;

/**
 * A {@link Triplet} whose values are fixed at construction.
 */
public class ImmutableTriplet<A, B, C> implements Triplet<A, B, C> {

	private final A one;
	private final B two;
	private final C three;

	public ImmutableTriplet(A one, B two, C three) {
		this.one = one;
		this.two = two;
		this.three = three;
	}

	@Override
	public A getOne() {
		return one;
	}

	@Override
	public B getTwo() {
		return two;
	}

	@Override
	public C getThree() {
		return three;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Triplet)) {
			return false;
		}
		Triplet<?, ?, ?> other = (Triplet<?, ?, ?>) o;
		return Objects.equals(one, other.getOne()) && Objects.equals(two, other.getTwo()) && Objects.equals(three, other.getThree());
	}

	@Override
	public int hashCode() {
		return Objects.hash(one, two, three);
	}

	@Override
	public String toString() {
		return "(" + one + ", " + two + ", " + three + ")";
	}
}
