package com.altavex.qubit.ep;

import android.content.Context;

import com.altavex.smartstreaming.MMPlayerState;
import com.altavex.smartstreaming.MMSmartStreaming;

import java.lang.ref.WeakReference;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): the
 * experience probe's reports are written to the same log.
 */
public class SDKExperienceProbe {
    private static final SDKExperienceProbe instance = new SDKExperienceProbe();

    public static SDKExperienceProbe getInstance() {
        return instance;
    }

    public void reportDisplayCapabilities(String hdrTypes) {
        MMSmartStreaming.report("reportDisplayCapabilities", hdrTypes);
    }

    public void reportDRM(String securityLevel, String version, String systemId) {
        MMSmartStreaming.report("reportDRM", securityLevel, version, systemId);
    }

    public void reportContext(WeakReference<Context> context) {
        Context app = context.get();
        MMSmartStreaming.report("reportContext", app == null ? null : app.getPackageName());
    }

    public void onPlayerStateChanged(MMPlayerState state) {
        MMSmartStreaming.report("onPlayerStateChanged", state);
    }
}
