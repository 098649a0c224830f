/*
 * Common entry point for the mod: on initialization it logs a startup message and loads the alert
 * configuration, and it shares one logger named after the mod id.
 */
package net.zalnovia.chunktracking;

import net.fabricmc.api.ModInitializer;
import net.zalnovia.chunktracking.config.AlertConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkTracking implements ModInitializer {
    public static final String MOD_ID = "chunktracking";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("ChunkTracking initialized!");
        AlertConfig.load();
    }
}
