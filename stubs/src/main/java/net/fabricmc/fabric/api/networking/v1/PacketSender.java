// Stand-in for Fabric API's PacketSender (stubs/, not the real API): the stand-in sends no packets.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Has no methods here, unlike Fabric's, which sends packets.
 */
public interface PacketSender {
}
