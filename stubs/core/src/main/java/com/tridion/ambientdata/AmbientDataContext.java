/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata;

/**
 * Holds the configuration the ambient data servlet filter loaded.
 */
public final class AmbientDataContext {

    private static volatile AmbientDataConfig ambientDataConfig;

    private AmbientDataContext() {
    }

    /**
     * @return the loaded configuration, or null before the filter started
     */
    public static AmbientDataConfig getAmbientDataConfig() {
        return ambientDataConfig;
    }

    public static void setAmbientDataConfig(AmbientDataConfig config) {
        ambientDataConfig = config;
    }
}
