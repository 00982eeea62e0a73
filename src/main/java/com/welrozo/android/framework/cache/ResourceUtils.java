package com.welrozo.android.framework.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

public class ResourceUtils {
    
	/**
	 * Decodes a bitmap from a file, down-sampling it to roughly fit the given size.
	 * 
	 * @param f
	 * @param maxMemoryWidth
	 * @param maxMemoryHeight
	 * @return
	 */
	public static Bitmap decodeSampledBitmap(File f, int maxMemoryWidth, int maxMemoryHeight) {
		Bitmap b = null;
        try {
            int sampleSize = 2;
            BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight; no pixel memory is allocated for
            // it.
            optionsBounds.inJustDecodeBounds = true;
            //inJustDecodeBounds is used to attempt to calculate a valid sampleSize
            BitmapFactory.decodeFile(f.getPath(), optionsBounds);
            // A zero in either target dimension means no target size, so decode at full size. This
            // check also keeps the modulo and division below from dividing by zero.
            if (maxMemoryWidth != 0 && maxMemoryHeight != 0) {
	            // Only the smaller target dimension is compared with the matching source
	            // dimension. Example: outWidth 1000 and maxMemoryWidth 300 give (1000 - 100) / 300
	            // = 3.
	            if (maxMemoryWidth <= maxMemoryHeight) {
	                sampleSize = (optionsBounds.outWidth - (optionsBounds.outWidth % maxMemoryWidth)) / maxMemoryWidth; 
	                // Rounds a ratio of 1 up to 2 when the leftover is over half the target. 500
	                // against 300 leaves 200 > 150, giving 2; 450 leaves 150, which stays 1. A
	                // source smaller than the target gives 0, and BitmapFactory treats values
	                // below 1 as 1.
	                if(sampleSize == 1 && optionsBounds.outWidth % maxMemoryWidth > maxMemoryWidth / 2) sampleSize = 2;
	            } else {
	                sampleSize = (optionsBounds.outHeight - (optionsBounds.outHeight % maxMemoryHeight)) / maxMemoryHeight; 
	                if(sampleSize == 1 && optionsBounds.outHeight % maxMemoryHeight > maxMemoryHeight / 2) sampleSize = 2;
	            }
            } else {
            	sampleSize = 1;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            b = BitmapFactory.decodeFile(f.getPath(), options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return b;
	}
	
	
	/**
	 * Downloads a bitmap (or reuses its cached file) and decodes it.
	 * 
	 * @param urlOfBitmap
	 * @param resourcesCachePath folder the downloaded file is kept in
	 * @param forceRedownload
	 * @return
	 */
    public static Bitmap loadCachedBitmap(String urlOfBitmap, File resourcesCachePath, boolean forceRedownload) {        
        Bitmap b = null;
        //Even if passed a full image url, the hash will ensure only one valid image can be saved to the drive.
        File f = downloadToFile(urlOfBitmap, resourcesCachePath, forceRedownload);
        try {
            // The wrapper makes skip() advance fully, which the decoder relies on. A file that is
            // missing or cannot be decoded gives null.
            try (InputStream in = new SkippingInputStream(new FileInputStream(f))) {
                b = BitmapFactory.decodeStream(in);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
	
    /**
     * De-serialize an object from a file.
     * 
     * @param file
     * @return
     */
    public static Object deserializeObject(File file) {        
        try {
            // Null is returned for a null or missing file and for any read failure. A stored null
            // cannot be told apart from a failure.
            if(file != null && file.exists()) {
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    Object savedObject = ois.readObject();
                    ois.close();
                    return savedObject;
                }
            }
        } catch (ClassNotFoundException e) {
        	Log.e("deserializeObject", "class not found error", e);
        } catch (IOException e) {
        	Log.e("deserializeObject", "io error", e);
        }
        return null;
    }
    
    /**
     * Gets text from an EditText and trims out any extra spaces.
     * 
     * @param widget
     * @return
     */
    public static String getTrimmedText(EditText widget) {
        return widget.getText().toString().trim();
    }
    
    /**
     * Gets an MD5 for the passed in string.
     * 
     * @param string
     * @return
     */
    public static String md5(String string) {
        StringBuffer hexString = new StringBuffer();
        // Uses the platform default charset, which is UTF-8 on Android.
        byte[] byteData = string.getBytes();
        
        try {
	         MessageDigest mdigest = MessageDigest.getInstance("MD5");
	         mdigest.reset();   
	         mdigest.update(byteData);   
	         byte[] digest = mdigest.digest();
	         for (int index = 0; index < digest.length; index++) {   
	             // The mask stops sign extension, so byte -1 becomes "ff", not "ffffffff".
	             String hex = Integer.toHexString(0xFF & digest[index]);   
	             // Pads single-digit bytes, so 0x0a becomes "0a" and every digest gives 32
	             // characters.
	             if (hex.length() == 1) hexString.append('0');   
	             hexString.append(hex);   
	         }
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return hexString.toString();        
    }
    
    /**
     * Checks if a point is within a component.
     * 
     * @param component
     * @param x
     * @param y
     * @return
     */
    public static boolean isPointInView(View component, int x, int y) {
    	// A null view counts as containing every point.
    	if(component != null) {
	    	int[] location = new int[2];
	    	component.getLocationOnScreen(location);
	    	// The rect is in screen coordinates, so x and y must be too. Rect.contains excludes
	    	// the right and bottom edges.
	    	Rect rect = new Rect(location[0], location[1], location[0] + component.getWidth(), location[1] + component.getHeight());
	    	return rect.contains(x, y);
    	} else {
    		return true;
    	}
    }
    
    /**
     * Serialize an object to a file.
     * 
     * @param obj
     * @param f
     * @return
     */
    public static boolean serializeObject(Object obj, File f) {        
        // Overwrites f. Every object reachable from obj must be Serializable; if not, the
        // IOException makes this return false.
        try (BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(f));
             ObjectOutput output = new ObjectOutputStream(buffer)) {
            output.writeObject(obj);
            output.close();
            return true;
        } catch(IOException ex) {
        	Log.e("serializeObject", "error", ex);
        }        
        return false;
    }
    
    /**
     * Downloads a file to the resources caches and caches based on an md5 has of the passed url.
     * 
     * @param urlToDownload
     * @param resourcesCachePath
     * @param forceRedownload
     * @return
     */
    public static File downloadToFile(String urlToDownload, File resourcesCachePath, boolean forceRedownload) {
        // Name the file the md5 of the URL.
        File f = new File(resourcesCachePath, md5(urlToDownload));
        // An existing file is reused without checking it, unless forceRedownload is set.
        if(!f.exists() || forceRedownload) {
        	OkHttpClient.Builder builder = new OkHttpClient.Builder();
        	// Timeout after 10 seconds.
			builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
			// Second timeout, also 10 seconds.
			builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
			
			OkHttpClient client = builder.build();
            Request.Builder requestBuilder =  new Request.Builder();
			requestBuilder.get().url(urlToDownload);
			
			InputStream input = null;
			Call call = client.newCall(requestBuilder.build());
			try {
				Response response = call.execute();
				int code = response.code();
				//Need to redirect.
				if(code == 302||
					code == 301) {
					// Follows the Location header recursively. The returned file is named by the
					// md5 of the redirect target, not the original URL.
					String addr = response.header("location");
					return downloadToFile(addr, resourcesCachePath, forceRedownload);
				} else {				
					try {
						if(!response.isSuccessful()) {
							throw new IOException("Unexpected response code " + code);
						}
						input = new SkippingInputStream(response.body().byteStream());
						FileOutputStream file = new FileOutputStream(f);
						boolean complete = false;
						try {
							byte[] data = new byte[1024];
			                int count;
			                // Copies until read returns 0 or -1.
			                while ((count = input.read(data)) > 0) {
			                    file.write(data, 0, count);
			                }
			                file.close();
			                complete = true;
						} finally {
							if(!complete) {
								f.delete();
								file.close();
							}
						}
					} finally {					
						if(input != null) {
							input.close();
						}
						// The response body is released even if the copy fails.
						response.body().close();
					}
				}
			} catch (IOException e1) {
			    // f is still returned after a failure; a partial write is removed, so it may not
			    // exist.
			    e1.printStackTrace();
			    call.cancel();
			    client.dispatcher().cancelAll();
			}
        }        
        return f;
    }
    
    /**
     * Skips through an InputStream until the end is found or n bytes have been skipped.
     */
    public static class SkippingInputStream extends FilterInputStream {
        public SkippingInputStream(InputStream stream) {
            super(stream);
        }
        
		@Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            
            // The wrapped skip() may advance less than asked, or 0 before the end. Retry until n
            // bytes are skipped.
            while (skipped < n) {
            	long skipBytes = in.skip(n - skipped);

                if (skipBytes == 0L) {
                    // A zero skip is ambiguous, so read one byte to tell the end of the stream
                    // from a stall. The result is below n only at the end; n <= 0 returns 0.
                    int b = read();
                    if (b < 0) {
                        break;  // we reached EOF
                    } else {
                    	skipBytes = 1; // we read one byte
                    }
                }
                skipped += skipBytes;
            }
            return skipped;
        }
    }
}
