// Stand-in for Fabric (the SDK host that starts Crashlytics, not served): it holds the kits it is
// given; the Crashlytics stand-in needs no start-up.
package io.fabric.sdk.android;

import android.content.Context;
import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric singleton;
    private final Crashlytics[] kits;
    private final boolean debuggable;

    private Fabric(Crashlytics[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        singleton = fabric;
        return fabric;
    }

    public static class Builder {
        private Crashlytics[] kits = new Crashlytics[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Crashlytics... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
