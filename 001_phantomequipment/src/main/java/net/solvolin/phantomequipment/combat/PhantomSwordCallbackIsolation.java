package net.solvolin.phantomequipment.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.ToDoubleFunction;

/**
 * Evaluates a callback per contribution so that one failing callback does not stop the others.
 * Failed contributions are reported to the failure handler and left out of the result.
 */
final class PhantomSwordCallbackIsolation {
    private PhantomSwordCallbackIsolation() {
    }

    static <T> Outcome<T> evaluate(
        Iterable<T> contributions,
        ToDoubleFunction<T> callback,
        BiConsumer<T, Throwable> failureHandler
    ) {
        Objects.requireNonNull(contributions, "contributions");
        Objects.requireNonNull(callback, "callback");
        Objects.requireNonNull(failureHandler, "failureHandler");

        double total = 0.0D;
        List<T> successful = new ArrayList<>();
        // Contributions are iterated once, in order.
        for (T contribution : contributions) {
            try {
                double value = callback.applyAsDouble(contribution);
                // A contribution counts as successful once its callback returns, even when the
                // value is zero, negative, NaN or infinite. Only finite positive values add to the
                // total.
                successful.add(contribution);
                if (Double.isFinite(value) && value > 0.0D) {
                    total += value;
                }
            } catch (RuntimeException | LinkageError failure) {
                failureHandler.accept(contribution, failure);
            }
        }
        return new Outcome<>(total, successful);
    }

    record Outcome<T>(double total, List<T> successful) {
        Outcome {
            // List.copyOf throws on null elements and returns an unmodifiable list.
            successful = List.copyOf(successful);
        }
    }
}
