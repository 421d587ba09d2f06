// Stand-in for Minecraft's byte buffer builder: the memory a buffer builder writes into (none is held).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
