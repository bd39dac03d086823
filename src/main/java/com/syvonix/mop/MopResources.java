package com.syvonix.mop;

/**
 * Wrapper class for all resources.
 */
public final class MopResources {
    /**
     * The private constructor keeps this holder from being instantiated elsewhere.
     */
    private MopResources(){
    }

}
