/*
 * The single setter through which the ad event listener is handed to a plugin.
 */
package com.altavex.smartstreaming;

import com.altavex.smartstreaming.ssai.harmonic.MMHarmonicSSAIEventListeners;

/**
 * Implemented by an SSAI plugin: the listener it is given is told of each ad event.
 */
public interface MMSSAIEventsListeners {
    void setEventListener(MMHarmonicSSAIEventListeners eventListeners);
}
