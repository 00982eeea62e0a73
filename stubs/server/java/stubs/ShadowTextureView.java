// Device stand-in: Robolectric draws no hardware layers, so a TextureView's getBitmap, the
// display's read-back of the shown frame, gives a frame of the view's size once its surface is there.
package stubs;

import android.graphics.Bitmap;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {

    @RealObject
    private TextureView view;

    @Implementation
    protected Bitmap getBitmap() {
        if (Start.surfaceOf(view) == null) {
            return null;
        }
        return Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    }
}
