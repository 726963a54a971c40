/*
 * Registers every custom payload of the relic system with NeoForge while
 * RegisterPayloadHandlersEvent runs, pairing each payload's TYPE and STREAM_CODEC with its static
 * handle method. Client-bound entries are decoded and handled on the client, and server-bound ones
 * on the server. Several features use a round trip: the server sends a preview and the client
 * answers with a confirm or response packet. For dust re-roll and Resonance Ascension a result
 * packet follows that answer, and dust re-roll then adds a final choice packet back to the server.
 */
package com.velrovel.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RelicNetworkHandler {
    
    private RelicNetworkHandler() {
        // Static utility class
    }
    
    /**
     * Runs during RegisterPayloadHandlersEvent on the mod event bus. A payload type that is not
     * registered here is unknown to the channel on both sides.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the network version NeoForge attaches to every payload registered through
        // this registrar. Client and server compare it when they connect, so it is shared by all
        // payloads below.
        final PayloadRegistrar registrar = event.registrar("3");
        
        // Client-bound packets (Server -> Client)
        registrar.playToClient(
            RelicConfigSyncPacket.TYPE,
            RelicConfigSyncPacket.STREAM_CODEC,
            (payload, context) -> RelicConfigSyncPacket.handle(payload, context)
        );
        
        // Each registration binds one TYPE identifier to its codec and handler. The lambda only
        // forwards the decoded payload and its context to the packet's static handle method.
        registrar.playToClient(
            MilestoneUpgradePacket.TYPE,
            MilestoneUpgradePacket.STREAM_CODEC,
            (payload, context) -> MilestoneUpgradePacket.handle(payload, context)
        );
        
        // Server-bound packets (Client -> Server)
        registrar.playToServer(
            UpgradeAgainPacket.TYPE,
            UpgradeAgainPacket.STREAM_CODEC,
            (payload, context) -> UpgradeAgainPacket.handle(payload, context)
        );
        
        // Phantom slot packets
        registrar.playToClient(
            PhantomSlotSyncPacket.TYPE,
            PhantomSlotSyncPacket.STREAM_CODEC,
            (payload, context) -> PhantomSlotSyncPacket.handle(payload, context)
        );
        
        // Phantom slot state moves both ways: the sync packet goes to the client, while the update
        // and toggle packets come from the client.
        registrar.playToServer(
            PhantomSlotUpdatePacket.TYPE,
            PhantomSlotUpdatePacket.STREAM_CODEC,
            (payload, context) -> PhantomSlotUpdatePacket.handle(payload, context)
        );
        
        registrar.playToServer(
            PhantomSlotTogglePacket.TYPE,
            PhantomSlotTogglePacket.STREAM_CODEC,
            (payload, context) -> PhantomSlotTogglePacket.handle(payload, context)
        );
        
        // Dust re-roll packets
        // Server -> Client: preview
        registrar.playToClient(
            DustRerollPreviewPacket.TYPE,
            DustRerollPreviewPacket.STREAM_CODEC,
            (payload, context) -> DustRerollPreviewPacket.handle(payload, context)
        );
        
        // Client -> Server: confirmation
        registrar.playToServer(
            DustRerollConfirmPacket.TYPE,
            DustRerollConfirmPacket.STREAM_CODEC,
            (payload, context) -> DustRerollConfirmPacket.handle(payload, context)
        );
        
        // Server -> Client: result
        registrar.playToClient(
            DustRerollResultPacket.TYPE,
            DustRerollResultPacket.STREAM_CODEC,
            (payload, context) -> DustRerollResultPacket.handle(payload, context)
        );
        
        // Client -> Server: choice after result
        registrar.playToServer(
            DustRerollChoicePacket.TYPE,
            DustRerollChoicePacket.STREAM_CODEC,
            (payload, context) -> DustRerollChoicePacket.handle(payload, context)
        );
        
        // Aster Core preview packets
        registrar.playToClient(
            AsterCorePreviewPacket.TYPE,
            AsterCorePreviewPacket.STREAM_CODEC,
            (payload, context) -> AsterCorePreviewPacket.handle(payload, context)
        );
        
        // Aster Core is a two-step exchange: a preview goes to the client and a confirm response
        // comes back, with no separate result packet. Recycle below follows the same shape.
        registrar.playToServer(
            AsterCoreConfirmResponsePacket.TYPE,
            AsterCoreConfirmResponsePacket.STREAM_CODEC,
            (payload, context) -> AsterCoreConfirmResponsePacket.handle(payload, context)
        );

        // Resonance Ascension is a three-step exchange: a preview goes to the client, a confirm or
        // cancel goes to the server, and then a result goes to the client.
        registrar.playToClient(
            ResonanceAscensionPreviewPacket.TYPE,
            ResonanceAscensionPreviewPacket.STREAM_CODEC,
            (payload, context) -> ResonanceAscensionPreviewPacket.handle(payload, context)
        );
        
        registrar.playToServer(
            ResonanceAscensionConfirmPacket.TYPE,
            ResonanceAscensionConfirmPacket.STREAM_CODEC,
            (payload, context) -> ResonanceAscensionConfirmPacket.handle(payload, context)
        );
        
        registrar.playToClient(
            ResonanceAscensionResultPacket.TYPE,
            ResonanceAscensionResultPacket.STREAM_CODEC,
            (payload, context) -> ResonanceAscensionResultPacket.handle(payload, context)
        );
        
        // Recycle packets
        registrar.playToClient(
            RecyclePreviewPacket.TYPE,
            RecyclePreviewPacket.STREAM_CODEC,
            (payload, context) -> RecyclePreviewPacket.handle(payload, context)
        );
        
        registrar.playToServer(
            RecycleConfirmResponsePacket.TYPE,
            RecycleConfirmResponsePacket.STREAM_CODEC,
            (payload, context) -> RecycleConfirmResponsePacket.handle(payload, context)
        );
    }
}
