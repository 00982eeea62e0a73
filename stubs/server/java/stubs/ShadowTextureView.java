// Device stand-in: Robolectric draws no hardware layers, so the display's part is done here. Once
// a TextureView has its surface, a Surface made from that texture draws into a buffer of the view's
// size (ShadowSurface, under NATIVE graphics); the last frame posted is what the view shows when
// drawn and what getBitmap, the display's read-back, gives (a blank frame of the view's size
// before any frame is posted).
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {

    /** The view that each texture was handed to. */
    private static final Map<SurfaceTexture, ShadowTextureView> displays = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private TextureView view;
    private SurfaceTexture texture;
    private Bitmap drawn;
    private Bitmap shown;

    /** The start hands the view this texture, as the display makes the view's surface available. */
    static void handOver(TextureView view, SurfaceTexture texture) {
        ShadowTextureView display = Shadow.extract(view);
        display.texture = texture;
        displays.put(texture, display);
    }

    /** The texture that the start handed the view, or null. */
    static SurfaceTexture textureOf(TextureView view) {
        return ((ShadowTextureView) Shadow.extract(view)).texture;
    }

    /** The buffer that a surface of this texture draws into, of the view's size now, or null. */
    static Bitmap buffer(SurfaceTexture texture) {
        ShadowTextureView display = displays.get(texture);
        if (display == null) {
            return null;
        }
        synchronized (display) {
            int width = Math.max(1, display.view.getWidth()), height = Math.max(1, display.view.getHeight());
            if (display.drawn == null || display.drawn.getWidth() != width || display.drawn.getHeight() != height) {
                display.drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return display.drawn;
        }
    }

    /** Shows the frame drawn into the texture's buffer. */
    static void post(SurfaceTexture texture) {
        ShadowTextureView display = displays.get(texture);
        if (display != null) {
            synchronized (display) {
                display.shown = display.drawn.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
    }

    @Implementation
    protected synchronized Bitmap getBitmap() {
        if (texture == null) {
            return null;
        }
        if (shown != null) {
            return shown.copy(Bitmap.Config.ARGB_8888, true);
        }
        return Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected synchronized void draw(Canvas canvas) {
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, null);
        }
    }
}
