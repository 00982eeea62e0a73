/*
 * Lays out up to nine CameraView children in a square grid of one, four or nine cells and paints
 * the empty grid behind them. The cameras array holds one slot per cell, numbered row by row, and
 * drives the children: placeCamera, swapCameras and removeCamera change slots, and updateViews
 * then creates views for filled slots that fit the current mode, removes views whose slot lies
 * beyond it and re-sizes every view to its slot's cell. The layout mode's cell count and gravities
 * decide where each slot sits, and indexAt maps window coordinates back to a slot index.
 */
package com.dalvarix.android.ui.cam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.PermissionManager;
import com.prosegur.android.R;

import java.util.List;

public class CamerasTabletMultiView extends FrameLayout {
    /**
     * One slot per grid cell, null when empty; nine long after init, but setCameras stores the
     * caller's array as given.
     */
    private Camera[] cameras;
    /**
     * Searched by folder id to decide whether a new view starts in the private state.
     */
    private List<ListItem> cameraItems;
    private LayoutMode mode = LayoutMode.SINGLE;
    /**
     * Reused by getChildRect on every call; code that keeps the rectangle, like dispatchDraw,
     * copies it first.
     */
    private Rect childRect = new Rect();
    /**
     * Cell painted as pressed, or -1 for none; set together with focusedIndex by setSelection.
     */
    private int pressedIndex = -1;
    private int focusedIndex = -1;
    private CameraManager cameraManager;
    private PermissionManager permissionHandler;

    public void setPermissionHandler(PermissionManager permissionHandler) {
        this.permissionHandler = permissionHandler;
    }

    /**
     * Only NINE is used here, to size the slot array.
     */
    public enum GridSize {
        NONE(0), SINGLE(1), FOUR(4), NINE(9);
        private final int size;

        GridSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Each constant lists one gravity per cell, indexed by slot. The grid's side length is
     * computed as ordinal() + 1, so the declaration order SINGLE, FOUR, NINE must stay as it is to
     * give sides 1, 2 and 3.
     */
    public enum LayoutMode {
        SINGLE(new int[]{Gravity.TOP | Gravity.LEFT}),
        FOUR(new int[]{Gravity.TOP | Gravity.LEFT,
                Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.RIGHT}),
        NINE(new int[]{Gravity.TOP | Gravity.LEFT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                Gravity.TOP | Gravity.RIGHT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT,
                Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                Gravity.BOTTOM | Gravity.RIGHT});

        private final int[] cellPositions;

        LayoutMode(int[] cellPositions) {
            this.cellPositions = cellPositions;
        }

        public int getCellCount() {
            return cellPositions.length;
        }

        /**
         * idx must be below getCellCount(), or the array access throws.
         */
        public int getCellPosition(int idx) {
            return cellPositions[idx];
        }
    }

    public CamerasTabletMultiView(Context context) {
        super(context);
        init(context);
    }

    public CamerasTabletMultiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CamerasTabletMultiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Cell size comes from the current width and height, so before the first layout the child gets
     * zero size; onSizeChanged reruns updateViews to correct it.
     */
    private LayoutParams createChildLayoutParams(int index) {
        Rect childRect = getChildRect();
        LayoutParams lp = new LayoutParams(childRect.width(), childRect.height());
        lp.gravity = mode.getCellPosition(index);
        return lp;
    }

    private void init(Context context) {
        cameras = new Camera[GridSize.NINE.getSize()];
        cameraManager = (CameraManager) ((Activity) context).getApplication();
    }

    /**
     * Returns the private flag of the first item whose id equals zoneId, or false when there is
     * none; a matching item must be an AlarmZone or the cast throws.
     */
    private boolean isCameraActive(String zoneId) {
        boolean isActive = false;
        if (cameraItems != null && cameraItems.size() > 0) {
            for (int j = 0; j < cameraItems.size(); j++) {
                if (cameraItems.get(j).getId().equals(zoneId)) {
                    isActive = ((AlarmZone) cameraItems.get(j)).isPrivate();
                    break;
                }
            }
        }
        return isActive;
    }

    /**
     * Switching to SINGLE first removes the views of slots 1 to 8 through updateViews, then places
     * the camera in slot 0.
     */
    public void showSingleCamera(Camera camera) {
        setMode(LayoutMode.SINGLE);
        assignCamera(camera, 0);
        updateViews();
    }

    public void assignCamera(Camera camera, int idx) {
        placeCamera(camera, idx, false);
    }

    /**
     * Keeps the slot array and the child views in step for one slot. force skips the same-camera
     * and swap checks so the occupant's view is always replaced; it has no effect on an empty
     * slot. camera must be non-null.
     */
    public void placeCamera(Camera camera, int idx, boolean force) {
        if (cameras[idx] != null) {
            if (!force) {
                // The same camera is already in the slot, so nothing changes.
                if (cameras[idx].getId().equals(camera.getId())) {
                    return;
                }
                // if there is a camera view with the same camera, swap their positions
                int exIdx = indexOfCamera(camera);
                // When the camera sits in another slot only the array entries are swapped; the
                // views keep their positions until updateViews lays them out again.
                if (exIdx >= 0) {
                    if (idx != exIdx) swapCameras(exIdx, idx);
                    return;
                }
            }
            CameraView view = findCameraView(cameras[idx]);
            if (view != null) removeView(view);
        } else {
            // With an empty target slot and the camera elsewhere, the array entry is moved and the
            // old slot left empty; the existing view is not moved here.
            int exIdx = indexOfCamera(camera);
            if (exIdx >= 0) {
                cameras[idx] = cameras[exIdx];
                cameras[exIdx] = null;
                return;
            }
        }
        // A new view starts private when its folder's list item is private.
        boolean viewActive = isCameraActive(camera.getFolderId());
        CameraView cameraView = new CameraView(getContext(), false, mode.ordinal(), viewActive, camera, false, getMode(), permissionHandler);
        addView(cameraView, createChildLayoutParams(idx));
        cameras[idx] = camera;
    }

    /**
     * Every other CameraView loses its info panel and is set stream-active; the selected one is
     * set not stream-active and gets the info panel. viewToSelect must be non-null.
     */
    public void selectView(CameraView viewToSelect, OnClickListener onInfoPanelClick) {
        CameraView view;
        int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View childAt = getChildAt(i);
                if (childAt instanceof CameraView) {
                    view = (CameraView) childAt;
                    if (!view.equals(viewToSelect)) {
                        view.removeInfoPanel();
                        view.setStreamActive(true);
                    } else {
                        view.setStreamActive(false);
                    }
                }
            }
        }
        viewToSelect.showInfoPanel(onInfoPanelClick, getMode());
    }

    public void setCameras(Camera[] cameras, List<ListItem> allCameras) {
        // The array is stored before the loop, so each assignCamera finds the same camera already
        // in its slot and returns without adding a view; views for these cameras are created by a
        // later updateViews, such as the one run by setMode or posted from onSizeChanged.
        this.cameras = cameras;
        this.cameraItems = allCameras;
        removeAllViews();
        int idx = 0;
        for (Camera camera : cameras) {
            if (camera != null) {
                assignCamera(camera, idx);
            }
            idx++;
        }
    }

    /**
     * Matches by camera id and returns the first such child, or null for a null camera or no
     * match.
     */
    public CameraView findCameraView(Camera camera) {
        CameraView view;
        CameraView viewToFind = null;
        int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View childAt = getChildAt(i);
                if (childAt instanceof CameraView) {
                    view = (CameraView) childAt;
                    if (camera != null && view != null && camera.getId().equals(view.getCamera().getId())) {
                        viewToFind = view;
                        break;
                    }
                }
            }
        }
        return viewToFind;
    }

    /**
     * Method to update all views
     */
    public void updateViews() {
        // The first pass walks the slots in order: a filled slot without a view gets one if its
        // index is below the mode's cell count, and a slot at or beyond that count loses its view
        // while its camera stays in the array. Going from NINE to FOUR, slots 4 to 8 lose their
        // views but keep their cameras, so returning to NINE recreates them.
        int viewCount = getChildCount();
        int order = 0;
        for (Camera camera : cameras) {
            if (camera != null) {
                final CameraView cameraView = findCameraView(camera);
                if (cameraView == null) {
                    if (order < mode.getCellCount()) {
                        boolean viewActive = isCameraActive(camera.getFolderId());
                        CameraView newCameraView = new CameraView(getContext(), false, mode.ordinal(), viewActive, camera, false, mode, permissionHandler);
                        addView(newCameraView, createChildLayoutParams(order));
                    }
                }
                if (cameraView != null) {
                    if (order >= mode.getCellCount()) {
                        if (cameraView.getCameraControls() != null) {
                            cameraView.disableControls();
                            cameraView.startStream();
                            cameraView.stopStream();
                        }
                        removeView(cameraView);
                    }
                }
            }
            order++;
        }
        // The second pass gives every CameraView the size and gravity of the slot holding its
        // camera, so swaps and size changes take effect.
        viewCount = getChildCount();
        if (viewCount > 0) {
            for (int order2 = 0; order2 < viewCount; order2++) {
                View childAt = getChildAt(order2);
                if (childAt instanceof CameraView) {
                    CameraView cameraView = (CameraView) childAt;
                    cameraView.setLayoutParams(createChildLayoutParams(indexOfCamera(cameraView.getCamera())));
                }
            }
        }
        invalidate();
    }


    /**
     * Swaps only when both slots are filled; otherwise nothing changes. The views move at the next
     * updateViews.
     */
    public void swapCameras(int first, int second) {
        Camera swap1 = cameras[first];
        Camera swap2 = cameras[second];
        if (swap1 != null && swap2 != null) {
            cameras[second] = cameras[first];
            cameras[first] = swap2;
        }
    }

    /**
     * x and y are window coordinates, and -1 is returned outside the view. On a 300 by 300 view at
     * the window origin in NINE mode, the point 150, 250 gives column 1 and row 2, so slot 7.
     */
    public int indexAt(int x, int y) {
        int size = mode.ordinal() + 1;
        int idx = -1;

        int[] loc = new int[2];
        getLocationInWindow(loc);
        Rect bounds = new Rect(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
        if (bounds.contains(x, y)) {
            x -= loc[0];
            y -= loc[1];
            int col = cellIndex(x, getWidth() / size);
            int row = cellIndex(y, getHeight() / size);
            idx = col + row * size;
        }

        return idx;
    }

    /**
     * Returns ceil(val / cellSize) - 1, or 0 for val 0, so a cell's far edge belongs to that cell. With cellSize
     * 100, val 250 gives 2 and val 200 gives 1. cellSize is zero, and the division throws, when
     * the view is narrower or shorter than the grid side.
     */
    private int cellIndex(int val, int cellSize) {
        int idx = val / cellSize;
        if (val % cellSize > 0) {
            // round up, so the result is ceil(val / cellSize) - 1
            idx++;
        }
        return Math.max(idx - 1, 0);
    }

    /**
     * Integer division drops the remainder, so a 1000 pixel wide view in NINE mode gives 333 pixel
     * cells and leaves one pixel unused. The returned rectangle is the shared childRect.
     */
    private Rect getChildRect() {
        int size = mode.ordinal() + 1;
        int childWidth = getWidth() / size;
        int childHeight = getHeight() / size;
        childRect.set(0, 0, childWidth, childHeight);
        return childRect;
    }

    /**
     * Compares by id and returns the first matching slot; a null camera or no match gives -1.
     */
    public int indexOfCamera(Camera camera) {
        int idx = 0;
        for (Camera active : cameras) {
            if (camera == null || active == null || !active.getId().equals(camera.getId())) {
                idx++;
                continue;
            }
            return idx;
        }
        return -1;
    }


    /**
     * If either index is negative both are cleared, so a focus is never kept without a press.
     */
    public void setSelection(int pressed, int focus) {
        if (pressed < 0 || focus < 0) {
            focusedIndex = -1;
            pressedIndex = -1;
        } else {
            focusedIndex = focus;
            pressedIndex = pressed;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The grid is painted before super draws the children, so cameras cover the backgrounds
        // and logos of their cells.
        Drawable bgNormal = getResources().getDrawable(R.drawable.dark_bg_normal);
        Drawable bgFocused = getResources().getDrawable(R.drawable.dark_bg_focused);
        Drawable bgPressed = getResources().getDrawable(R.drawable.dark_bg_pressed);
        Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_transparent);
        bgNormal.setBounds(0, 0, getWidth(), getHeight());
        bgNormal.draw(canvas);
        Paint paint = new Paint();
        // Demo mode draws the logo at alpha 50 out of 255.
        if (cameraManager.dataMode == CameraListType.DEMO_CAMERAS) {
            paint.setAlpha(50);
        }
        int size = mode.ordinal() + 1;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                Drawable bg = bgNormal;
                int index = (row * size + col);
                // While a cell is pressed, every cell other than the pressed and focused ones gets
                // the focused background and those two get the pressed one; with pressed 2 and
                // focus 5 in NINE mode, cells 2 and 5 are pressed and the other seven focused.
                if ((pressedIndex >= 0 && pressedIndex != index && focusedIndex != index)) {
                    bg = bgFocused;
                }
                if (pressedIndex >= 0 && pressedIndex == index) {
                    bg = bgPressed;
                }
                if (focusedIndex >= 0 && focusedIndex == index) {
                    bg = bgPressed;
                }
                // A copy of the shared rectangle, offset to this cell.
                Rect rect = new Rect(getChildRect());
                rect.offset(rect.width() * col, rect.height() * row);
                bg.setBounds(rect);
                bg.draw(canvas);
                if (getMode() == LayoutMode.SINGLE) {
                    canvas.drawBitmap(logo, (rect.left + rect.width() / 2) - logo.getWidth() / 2,
                            (rect.top + rect.height() / 2) - logo.getHeight() / 2, paint);
                } else {
                    // Multi-cell modes fit the logo into the cell, keeping its aspect ratio, with
                    // a 25 pixel margin on the shorter axis; a 400 by 200 cell with a 2:1 logo
                    // gets side 50 and is inset to 300 by 150.
                    float ration = (float) logo.getWidth() / (float) logo.getHeight();
                    if (rect.width() > rect.height()) {
                        int side = (int) ((rect.width() - ration * (rect.height() - 50)) / 2.0F);
                        rect.inset(side, 25);
                    } else {
                        int side = (int) ((rect.height() - (rect.width() - 50) / ration) / 2.0F);
                        rect.inset(25, side);
                    }
                    canvas.drawBitmap(logo, null, rect, paint);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Does nothing for null or an unplaced camera. Otherwise the view's controls are disabled and
     * its stream started and stopped, the view removed, the slot cleared and the grid reconciled.
     */
    public void removeCamera(final Camera camera) {
        if (camera != null) {
            int exIdx = indexOfCamera(camera);
            if (exIdx >= 0) {
                CameraView view = findCameraView(camera);

                if (view != null) {
                    if (view.getCameraControls() != null) {
                        view.disableControls();
                    }
                    view.startStream();
                    view.stopStream();
                }

                removeView(findCameraView(camera));
                cameras[exIdx] = null;
                updateViews();
            }
        }
    }

    /**
     * Each removal reconciles the grid on its own, so updateViews runs once per filled slot.
     */
    public void removeAllCameras() {
        if (cameras != null && cameras.length > 0) {
            for (int i = 0; i < cameras.length; i++) {
                if (cameras[i] != null) {
                    removeCamera(cameras[i]);
                }
            }
        }
    }

    public Camera[] getCameras() {
        return cameras;
    }

    public LayoutMode getMode() {
        return mode;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // updateViews is posted so it runs after the current layout pass and re-sizes every child
        // to the new cell size.
        post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * The new mode takes effect at once: views are added or removed and every child is re-sized.
     */
    public void setMode(LayoutMode mode) {
        this.mode = mode;
        updateViews();
    }

    public PermissionManager getPermissionHandler() {
        return permissionHandler;
    }
}
