// Device stand-in: under NATIVE graphics (the start's mode) a Surface made from a SurfaceTexture
// gets no native buffer, so it is never valid; here it draws into the display's buffer of the view
// that the texture was handed to (ShadowTextureView) and posts each frame to it.
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = Surface.class, shadowPicker = ShadowSurface.Picker.class, isInAndroidSdk = false)
public class ShadowSurface extends ShadowNativeSurface {

    /** The textures of the surfaces made here, under negative ids that no native object has. */
    private static final Map<Long, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    @RealObject
    private Surface surface;

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long id = lastId.decrementAndGet();
        textures.put(id, new WeakReference<>(texture));
        return id;
    }

    @Implementation
    protected static boolean nativeIsValid(long object) {
        return object < 0 ? textures.containsKey(object) : ShadowNativeSurface.nativeIsValid(object);
    }

    @Implementation
    protected static long nativeLockCanvas(long object, Canvas canvas, Rect dirty) {
        if (object >= 0) {
            return ShadowNativeSurface.nativeLockCanvas(object, canvas, dirty);
        }
        canvas.setBitmap(ShadowTextureView.buffer(textures.get(object).get()));
        return object;
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        SurfaceReflector locked = reflector(SurfaceReflector.class, surface);
        long object = locked.getLockedObject();
        if (object >= 0) {
            super.unlockCanvasAndPost(canvas);
            return;
        }
        locked.setLockedObject(0);
        SurfaceTexture texture = textures.get(object).get();
        ShadowTextureView.post(texture);
        reflector(TextureReflector.class).postEventFromNative(new WeakReference<>(texture));
    }

    /** This shadow under NATIVE graphics, Robolectric's own under LEGACY. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(org.robolectric.shadows.ShadowSurface.class, ShadowSurface.class);
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Accessor("mLockedObject")
        long getLockedObject();

        @Accessor("mLockedObject")
        void setLockedObject(long object);
    }

    @ForType(SurfaceTexture.class)
    interface TextureReflector {
        @Static
        void postEventFromNative(WeakReference<SurfaceTexture> texture);
    }
}
