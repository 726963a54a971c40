// Stand-in for NeoForge's IPayloadHandler (host, not rebuilt): the handler a payload is registered with.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
