/*
 * Static helpers, each forwarding to one Android platform call or constructor; the class holds no
 * state, and its methods can be called in any order.
 */
package androidx.tracing;

import android.view.SurfaceControl;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class PlatformApiWrappers {
    /**
     * Hands the list directly to the time bar's view method, which sets the areas excluded from
     * system gestures.
     */
    public static void setSystemGestureExclusionRects(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void noOp() {
    }

    public static SurfaceControl.Transaction createSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * The message text and port array go unchanged to the platform constructor.
     */
    public static WebMessage createWebMessage(String str, WebMessagePort[] webMessagePortArr) {
        return new WebMessage(str, webMessagePortArr);
    }

    public static SurfaceSyncGroup createSurfaceSyncGroup(String syncGroupName) {
        return new SurfaceSyncGroup(syncGroupName);
    }

}
