// Stand-in for NeoForge's network registry: the registered payloads, and their in-process delivery (encode, decode, handle).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static void register(Registration<?> registration) {
        // Each id keeps a single registration with a single flow, so one payload type cannot serve
        // both directions here, unlike NeoForge's playBidirectional.
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
    }

    public static List<Registration<?>> registrations() {
        return List.copyOf(PAYLOADS.values());
    }

    /** Host side: forgets every registration (a new game is starting). */
    public static void clear() {
        PAYLOADS.clear();
    }

    /**
     * Sends a payload across the in-process connection: writes it (id, then its codec) for the given direction,
     * reads a copy back and hands the copy to the handler registered for that direction.
     */
    public static CustomPacketPayload deliver(CustomPacketPayload payload, PacketFlow flow, RegistryAccess registries, IPayloadContext context) {
        CustomPacketPayload copy = decode(payload, flow, registries);
        registration(copy.type().id(), flow).handle(copy, context);
        return copy;
    }

    /** The copy of a payload the other side reads, without handling it. */
    public static CustomPacketPayload decode(CustomPacketPayload payload, PacketFlow flow, RegistryAccess registries) {
        // Every payload goes through a full encode and decode here, while vanilla's in-memory
        // connection hands packet objects across without encoding them.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries, ConnectionType.NEOFORGE);
        try {
            Registration<?> sent = registration(payload.type().id(), flow);
            buffer.writeUtf(payload.type().id().toString());
            sent.encode(buffer, payload);
            Registration<?> received = registration(ResourceLocation.parse(buffer.readUtf()), flow);
            CustomPacketPayload copy = received.codec().decode(buffer);
            if (buffer.isReadable()) {
                throw new DecoderException("Payload " + payload.type().id() + " was larger than expected, " + buffer.readableBytes() + " bytes extra");
            }
            return copy;
        } finally {
            buffer.release();
        }
    }

    private static Registration<?> registration(ResourceLocation id, PacketFlow flow) {
        Registration<?> registration = PAYLOADS.get(id);
        if (registration == null || registration.flow() != flow) {
            throw new IllegalStateException("No " + flow + " payload registered as " + id);
        }
        return registration;
    }

    /**
     * The version is stored but nothing here compares it, whereas NeoForge checks that both sides
     * registered matching versions.
     */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, String version) {
        @SuppressWarnings("unchecked")
        void encode(RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
            codec.encode(buffer, (T) payload);
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }
}
