// Stand-in for DataFixerUpper's Either: holds a left or a right value.
package com.mojang.datafixers.util;

import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {
    }

    public abstract <T> T map(Function<? super L, ? extends T> left, Function<? super R, ? extends T> right);

    public static <L, R> Either<L, R> left(L value) {
        // Unlike DataFixerUpper's Either, these instances compare by identity and not by the value
        // they hold.
        return new Either<>() {
            public <T> T map(Function<? super L, ? extends T> left, Function<? super R, ? extends T> right) {
                return left.apply(value);
            }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            public <T> T map(Function<? super L, ? extends T> left, Function<? super R, ? extends T> right) {
                return right.apply(value);
            }
        };
    }
}
