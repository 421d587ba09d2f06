/*
 * Keeps a per-thread stack of owner/value frames so nested code can publish a value and read it
 * back only through the owner that pushed it; push creates the deque lazily and pop discards the
 * ThreadLocal once the stack drains.
 */
package net.solvolin.phantomequipment.combat;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Small thread-local owner/value stack.
 *
 * <p>The top value is only visible through the same owner that pushed it.
 */
final class PhantomContextStack<O, V> {
    private final ThreadLocal<Deque<Frame<O, V>>> frames = new ThreadLocal<>();

    void push(O owner, V value) {
        Deque<Frame<O, V>> stack = frames.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            frames.set(stack);
        }
        stack.push(new Frame<>(owner, value));
    }

    V pop() {
        Deque<Frame<O, V>> stack = frames.get();
        if (stack == null) {
            return null;
        }
        V value = null;
        if (!stack.isEmpty()) {
            value = stack.pop().value;
        }
        if (stack.isEmpty()) {
            frames.remove();
        }
        return value;
    }

    V current(O owner) {
        Deque<Frame<O, V>> stack = frames.get();
        // Owners are compared by reference, so an equal but distinct owner, or another owner's
        // frame on top, yields null.
        if (stack == null || stack.isEmpty() || stack.peek().owner != owner) {
            return null;
        }
        return stack.peek().value;
    }

    int depth() {
        Deque<Frame<O, V>> stack = frames.get();
        return stack == null ? 0 : stack.size();
    }

    private record Frame<O, V>(O owner, V value) {
    }
}
