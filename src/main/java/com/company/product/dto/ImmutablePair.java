package com.company.product.dto;

import java.util.Objects;

/**
 * A {@link Pair} whose values are fixed at construction.
 */
public class ImmutablePair<A, B> implements Pair<A, B> {

	private final A one;
	private final B two;

	public ImmutablePair(A one, B two) {
		this.one = one;
		this.two = two;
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
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(one, other.getOne()) && Objects.equals(two, other.getTwo());
	}

	@Override
	public int hashCode() {
		return Objects.hash(one, two);
	}

	@Override
	public String toString() {
		return "(" + one + ", " + two + ")";
	}
}
