package com.velrovel.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client tarafı NeoForge event handler — SUNUCUDAN ÇIKILDIĞINDA
 * tüm static overlay state'lerini sıfırlar.
 *
 * Yetim UI state'lerini temizler.
 */
@OnlyIn(Dist.CLIENT)
public class ClientDisconnectHandler {

    /**
     * Sunucudan çıkış yapıldığında (dünyadan çıkma, disconnect, ANA MENÜYE DÖNME)
     * tüm overlay/menü state'lerini sıfırla.
     */
    @SubscribeEvent
    public void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Every overlay keeps static state that outlives the connection; without these resets a
        // panel could reappear and block input in the next world.
        MilestoneUpgradeOverlay.forceClose();
        DustRerollOverlay.forceClose();
        AsterCoreConfirmOverlay.forceClose();
        ResonanceAscensionOverlay.forceClose();
        RecycleConfirmOverlay.forceClose();
    }
}
