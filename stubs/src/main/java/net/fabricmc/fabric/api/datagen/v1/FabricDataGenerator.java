// Stand-in for Fabric API's FabricDataGenerator (stubs/, see README).
package net.fabricmc.fabric.api.datagen.v1;

public class FabricDataGenerator {
}
