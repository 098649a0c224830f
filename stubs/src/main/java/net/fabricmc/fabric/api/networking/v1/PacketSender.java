// Stand-in for Fabric API's PacketSender (stubs/, see README).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
