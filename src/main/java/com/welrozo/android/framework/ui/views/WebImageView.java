/*
 * ImageView that shows a bitmap fetched from a URL, backed by three caches. The first is a
 * per-view LRU map of up to 10 bitmaps. The second is a static soft-reference map shared by every
 * instance. The third is files in the app cache directory, named by the URL's MD5. load checks
 * them in that order. On a miss, or when told to ignore the caches, it shows the placeholder,
 * starts a spinner drawn in onDraw, and runs an ImageDownloadTask whose bitmap is cached and
 * displayed. Only the latest task may update the view. Ten seconds after each download starts,
 * both memory caches are cleared.
 */
package com.welrozo.android.framework.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.ResourceUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebImageView extends ImageView {

	private final HashMap<String, Bitmap> memoryCache;
	private final Handler handler = new Handler();
	private final Runnable clearCacheTask = new Runnable() {
		public void run() {
			clearMemoryCache();
		}
	};
	private int progressSpinnerResource = -1, placeholderResource = -1;
	/**
	 * Shared by all instances, so clearing it in one view empties it for every view.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache;
	private ImageDownloadTask downloadTask;
	private RotateAnimation spinnerAnimation;
	private Transformation spinnerTransformation;
	private Bitmap spinnerBitmap;
	private String url;
	private boolean cacheEnabled = true;

	static {
		softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(5);
	}

	public WebImageView(Context context) {
		super(context);

		// Access order is true, so get moves an entry to the end and the eldest entry is the least
		// recently used. Example: after 11 puts with no gets, the first URL is moved into
		// softCache and removed here.
		memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true){
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {

				// Evicted bitmaps move to the soft reference cache
				if (size() > 10) {
					softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				}
				else{
					return false;
				}
			}
		};
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true){
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {

				if (size() > 10) {
					softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				}
				else{
					return false;
				}
			}
		};
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				if (size() > 10) {
					softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				} else {
					return false;
				}
			}
		};
	}

	private Bitmap loadBitmap(final String url, final ImageView iv) {

		Bitmap bitmap = null;

		synchronized (memoryCache) {
			bitmap = memoryCache.get(url);
			if (bitmap != null) {
				// Re-inserting the entry places the hit at the most recently used end.
				memoryCache.remove(url);
				memoryCache.put(url, bitmap);
				return bitmap;
			}
		}

		SoftReference<Bitmap> reference = softCache.get(url);

		if (reference != null) {

			bitmap = reference.get();
			if (bitmap != null) {

				return bitmap;
			} else {
				// The bitmap was collected, so the dead entry is removed.
				softCache.remove(url);
			}
		}

		try {
			File cacheFile = new File(getContext().getCacheDir(), ResourceUtils.md5(url));

			if (cacheFile.exists()) {
				// Before layout, getWidth() is 0, so the measured size is used as the target for
				// sampled decoding.
				int width = iv.getWidth() == 0 ? iv.getMeasuredWidth() : iv.getWidth();
				int height = iv.getHeight() == 0 ? iv.getMeasuredHeight() : iv.getHeight();
				bitmap = ResourceUtils.decodeSampledBitmap(cacheFile, width, height);

				if (bitmap == null) {
					// A file that does not decode is deleted so the next load downloads it again.
					cacheFile.delete();
				}

				return bitmap;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private void cacheBitmap(String url, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (memoryCache) {
				memoryCache.put(url, bitmap);
			}
		}
	}

	private void clearMemoryCache() {
		memoryCache.clear();
		softCache.clear();
	}

	private void scheduleCacheClear() {
		// Removing the pending task first means repeated loads restart the 10-second timer instead
		// of queuing several clears.
		handler.removeCallbacks(clearCacheTask);
		handler.postDelayed(clearCacheTask, 10000);
	}

	public void cancelDownload() {
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
	}

	public void load(boolean ignoreCache) {

		try {
			// Any running download is cancelled first, so an older task cannot overwrite this
			// load's result.
			cancelDownload();

			if (url != null && URLUtil.isValidUrl(url)) {

				Bitmap cachedBitmap = loadBitmap(url, this);

				// With ignoreCache and a hit, the cached bitmap is shown while the fresh copy
				// downloads, but only when a placeholder is set.
				if (cachedBitmap == null || (cachedBitmap != null && ignoreCache)) {

					if (placeholderResource > 0) {
						if (cachedBitmap == null) {
							setImageResource(placeholderResource);
						} else {
							setImageBitmap(cachedBitmap);
						}
					}

					if (progressSpinnerResource > 0) {
						// A non-null spinnerBitmap is what makes onDraw draw the spinner.
						spinnerBitmap = BitmapFactory.decodeResource(getResources(), progressSpinnerResource);
					}

					scheduleCacheClear();

					downloadTask = new ImageDownloadTask();
					downloadTask.execute();

					LogUtils.info("YES updated from internet bitmap ");

				} else {
					setImageBitmap(cachedBitmap);                    
					LogUtils.info("NO updated from internet bitmap ");
				}
			}
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to download image: ", e);
		}
	}

	public String getUrl() {
		return url;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		cancelDownload();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (spinnerBitmap != null) {
			if (spinnerAnimation == null) {
				spinnerTransformation = new Transformation();
				spinnerTransformation.setTransformationType(Transformation.TYPE_MATRIX);

				// Rotates about the bitmap's centre, repeats without end (-1), one turn per 1000
				// ms.
				spinnerAnimation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
				spinnerAnimation.setRepeatCount(-1);
				spinnerAnimation.setInterpolator(new LinearInterpolator());
				spinnerAnimation.setDuration(1000);
				spinnerAnimation.initialize(spinnerBitmap.getWidth(), spinnerBitmap.getHeight(), getWidth(), getHeight());
				spinnerAnimation.start();
			}

			spinnerAnimation.getTransformation(System.currentTimeMillis(), spinnerTransformation);

			Matrix matrix = spinnerTransformation.getMatrix();
			// Centres the spinner: in a 200x200 view a 40x40 bitmap is shifted by 80, 80.
			matrix.postTranslate(getWidth() / 2 - spinnerBitmap.getWidth() / 2, getHeight() / 2 - spinnerBitmap.getHeight() / 2);

			canvas.drawBitmap(spinnerBitmap, matrix, null);

			// Asks for another frame, so the spinner keeps turning until spinnerBitmap is cleared.
			invalidate();
		}
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public void setPlaceholderResource(int placeholderResource) {
		this.placeholderResource = placeholderResource;
		// The placeholder is shown at once, even before load is called.
		setImageResource(placeholderResource);
	}

	public void setProgressSpinnerResource(int spinnerResource) {
		progressSpinnerResource = spinnerResource;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

		protected Bitmap downloadBitmap(Void... arg) {
			// Reads the url field when the task runs, so a setUrl call made after load changes
			// what is fetched.
			return ResourceUtils.loadCachedBitmap(url, WebImageView.this.getContext().getCacheDir(), !cacheEnabled);
		}

		protected void showBitmap(Bitmap bitmap) {

			super.onPostExecute(bitmap);

			try {
				// A cancelled or superseded task leaves the view untouched; only the task stored
				// in downloadTask may update the image.
				if (!isCancelled() && this == downloadTask) {
					if (bitmap != null) {
						cacheBitmap(url, bitmap);
						setImageBitmap(bitmap);
					}

					spinnerAnimation = null;
					spinnerTransformation = null;
					if (spinnerBitmap != null) {
						// Recycled only after the spinner fields are cleared, and spinnerBitmap is
						// nulled so onDraw stops drawing it.
						spinnerBitmap.recycle();
						spinnerBitmap = null;
					}

					invalidate();
				}
			} catch (Exception e) {
				LogUtils.errorWithCause("Failed to update image", e);
			}
		}

		protected Bitmap doInBackground(java.lang.Void... params) {
			return downloadBitmap(params);
		}

		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}
	}
}
