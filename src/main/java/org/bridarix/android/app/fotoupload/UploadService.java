/*
 * Runs each photo upload from a started service: every start command reads a comment and an image
 * path from the intent and launches a new AsyncUpload with the device identifier. The task shows
 * an ongoing notification and decodes the image at half size. It turns the image upright from its
 * EXIF orientation, re-encodes it as JPEG, posts it in a multipart request and reads the response
 * body as text. Back on the main thread, the JSON status picks the success or error toast and
 * notification, and on success it triggers a refresh of the live data. A static count of
 * unfinished tasks, raised in onPreExecute and lowered in onPostExecute, stops the service when it
 * reaches zero.
 */
package org.bridarix.android.app.fotoupload;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.bridarix.android.app.R;
import org.bridarix.android.app.datamodel.DataManager;

public class UploadService extends Service {
	// Debugging
    private static final String TAG = UploadService.class.getSimpleName();
    
	// Unique Identification Numbers
	private static final String  PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	/**
	 * Cached after the first id() call, so SharedPreferences is read at most once per process.
	 * Because it is static, all service instances share it.
	 */
	private static String uniqueID  = null;
	
	// Thread counter
	private static int threadCounter = 0;
	
	// Notifications
	NotificationManager mNotificationManager;
	
	// Upload Task
	AsyncUpload uploadTask;
	
    @Override
    public IBinder onBind(Intent intent) {
    	Log.i(TAG, "onBind");
        // Returning null means the service can only be started, not bound.
        return null;
    }
    
    @Override 
	public void onCreate() {
    	Log.i(TAG, "onCreate");  
		
    	// Get Notification Manger
    	mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i(TAG, "onStartCommand");

    	// Variables from intent
    	String comment;
		String imagePath;
		
		// Get variables from intent
		comment = intent.getStringExtra("comment");
		// Neither extra is checked for null before it is handed to the task.
		imagePath = intent.getStringExtra("path");

    	// Execute upload task
		uploadTask = new AsyncUpload();
		// Each start creates a new task with its own notification, and the field holds only the
		// latest one. The argument order (comment, path, id) must match the indexes read in
		// doInBackground.
		uploadTask.execute(comment, imagePath, id(getApplicationContext()));
		
    	// If the process is killed, the service is not recreated, so an interrupted upload is not
    	// retried.
    	return START_NOT_STICKY;
    }
    
    @Override 
    public void onDestroy() {
    	Log.i(TAG, "onDestroy");  	
    	
		// Release objects
		mNotificationManager = null;
		uploadTask = null;
    }
    
	/**
	 * Returns a per-install identifier: the cached value, else the one stored in private
	 * preferences, else a new random UUID that is committed before it is returned. It is
	 * synchronized on the class, so two first callers cannot each generate a different UUID.
	 */
	public synchronized static String id(Context context) {
	    if (uniqueID == null) {
	        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
	        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
	        if (uniqueID == null) {
	            uniqueID = UUID.randomUUID().toString();
	            SharedPreferences.Editor editor = sharedPrefs.edit();
	            editor.putString(PREF_UNIQUE_ID, uniqueID);
	            // commit() writes synchronously, so the id is stored before any upload sends it.
	            editor.commit();
	        }
	    }
	    return uniqueID;
	}
	
	/**
	 * Returns ORIENTATION_NORMAL when the tag is missing or the file cannot be read. Errors are
	 * logged, not thrown.
	 */
	private static int getExifOrientation(String src) throws IOException {
	    int orientation = ExifInterface.ORIENTATION_NORMAL;
	    try {
	        orientation = new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    } catch (Exception e) {
	        Log.e(TAG, e.toString());
	    }
	    return orientation;
	}
	
	/**
	 * The cases are the EXIF orientation codes other than normal: a mirror, a rotation, or both.
	 * The input bitmap is returned unchanged when no transform applies or building the new one
	 * runs out of memory.
	 */
	public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
		Log.i(TAG, "rotateBitmap");
		
	    try {
	        int orientation = getExifOrientation(src);
	
	        if (orientation == ExifInterface.ORIENTATION_NORMAL)
	        {
	        	Log.i(TAG, "Orientation is cool");
	            return bitmap;
	        }
	
	        Matrix matrix = new Matrix();
	        switch (orientation) 
	        {
	            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	                // A negative x scale mirrors left to right. createBitmap maps the bounds back
	                // to the origin, so no translate is needed.
	                matrix.setScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                matrix.setRotate(180);
	                break;
	            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	                // A 180 degree turn followed by a horizontal mirror gives a top-to-bottom
	                // mirror.
	                matrix.setRotate(180);
	                matrix.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_TRANSPOSE:
	                // A 90 degree turn then a horizontal mirror sends (x, y) to (y, x), a mirror
	                // across the main diagonal. The -90 case below sends it to (-y, -x), across
	                // the other diagonal.
	                matrix.setRotate(90);
	                matrix.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                matrix.setRotate(90);
	                break;
	            case ExifInterface.ORIENTATION_TRANSVERSE:
	                matrix.setRotate(-90);
	                matrix.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                matrix.setRotate(-90);
	                break;
	            default:
	                return bitmap;
	        }
	
	        try 
	        {
	        	Log.i(TAG, "Orientation not cool - changing orientation");
	            // For the 90 and 270 degree cases width and height swap, so a 2000x1500 bitmap
	            // comes back 1500x2000. filter=true smooths the resampling.
	            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	            // The source is recycled only after the copy succeeds, so callers must keep using
	            // the returned reference rather than the one they passed in.
	            bitmap.recycle();
	            return oriented;
	        }
	        catch (OutOfMemoryError e) {
	            e.printStackTrace();
	            // Falling back lets the upload go on with the image in its stored orientation.
	            return bitmap;
	        }
	    } 
	    catch (IOException e) {
	        e.printStackTrace();
	        return bitmap;
	    }
	}
	
	// Asynce upload task
	private class AsyncUpload extends AsyncTask<String, Void, String> {
		private final String TAGthread = AsyncUpload.class.getSimpleName();
		
		NotificationCompat.Builder mBuilder;
		/**
		 * Each task draws its own id from 0 to 9999, so its notification is updated and replaced
		 * apart from those of other uploads.
		 */
		int notificationID = (int) (Math.random() * 10000d);
    
		// onPreExecute method
		protected void onPreExecute() {
			Log.i(TAG + " " + TAGthread, "onPreExecute");
	    
			// Update counter
			threadCounter++;
			Log.w(TAG + " " + TAGthread, "onPreExecute thread count: " + String.valueOf(threadCounter));
			Log.w(TAG + " " + TAGthread, "onPreExecute notificationID: " + String.valueOf(notificationID));
	    
			// Create notification
			mBuilder = new NotificationCompat.Builder(getApplicationContext());
			mBuilder.setContentTitle("Nalaganje fotografije...").setSmallIcon(R.drawable.ic_refresh);
	    
			// Issue the notification
			mBuilder.setProgress(0, 0, true);
			mNotificationManager.notify(notificationID, mBuilder.build());
		}
	    
		// doInBackground method
        protected String doInBackground(String... input) {
        	Log.i(TAG + " " + TAGthread, "doInBackground");

        	// Load inputs
        	String comment = input[0];
        	String imagePath = input[1];
        	String uniqueID = input[2];
            
        	Log.i(TAG + " " + TAGthread, "Comment: " + comment + " image path: " + imagePath);
            
        	// Uplaod result from server
        	String uploadResult = "";

        	// This runs on the worker thread and updates the same notification id, adding the
        	// comment as its text.
        	mBuilder.setContentText(comment);
        	mNotificationManager.notify(notificationID, mBuilder.build());            

        	HttpClient httpClient = new DefaultHttpClient();
        	HttpPost httpPostRequest = new HttpPost("https://api.photo-upload.example/live.json");
            
        	try {
        		// Read only for the log line; rotateBitmap reads the tag again itself.
        		int orientation = getExifOrientation(imagePath);
        		Log.w(TAG, "Orientation (EXIF): " + orientation);

            	// Decode the file into bitmap
    			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    	        bmOptions.inJustDecodeBounds = false;
                // A sample size of 2 keeps every second pixel in each direction, so a 4000x3000
                // photo decodes as 2000x1500, a quarter of the memory.
                bmOptions.inSampleSize = 2;
                // decodeFile returns null for an unreadable path. The resulting exception is
                // caught below, and the task then returns an empty result.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
                // Turned upright here, since the EXIF orientation does not travel with the bytes.
                bitmap = rotateBitmap(imagePath, bitmap);
                
                // Compress image into byte aray
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                // Re-encoded at full JPEG quality. The file's EXIF data is not carried into these
                // bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
               
                Log.w(TAG, "uplaod image size width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());
                
            	// Encode for upload
            	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // These part names (os, device_identifier, content, imgfest) are what the server
                // receives. Only the comment part is sent with an explicit UTF-8 charset.
                entity.addPart("os", new StringBody("android"));      
                entity.addPart("device_identifier", new StringBody(uniqueID));    
                entity.addPart("content", new StringBody(comment, "text/plain", Charset.forName( "UTF-8" )));      
                entity.addPart("imgfest", new ByteArrayBody(baos.toByteArray(), "image/jpeg"));                  
                                
                httpPostRequest.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPostRequest);
                InputStream inputStream = response.getEntity().getContent();
                
                // Parse response
                if (inputStream != null) {
                	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    	            String line = "";
    	              
    	            while ((line = bufferedReader.readLine()) != null)  {   
    	            	// Lines are joined without their line breaks, which does not affect the
    	            	// JSON parsed in onPostExecute.
    	            	uploadResult += line;
    	            }
                  
                  	inputStream.close();              
                }
                else {
                	// This text is not JSON, so it leads to the error branch of onPostExecute.
                	uploadResult = "Did not work!";
                }
        	} 
        	catch (Exception e) {
        		// After any failure uploadResult keeps what it had, normally the empty string,
        		// which onPostExecute reports as an error.
        		Log.e(TAG + " " + TAGthread, "Error message: " + e.toString());
        	}
        	finally {
        		// Closes the connection and its response stream, also after a failed read.
        		httpClient.getConnectionManager().shutdown();
        	}
        	
        	return uploadResult;
        }
        
		protected void onProgressUpdate(Integer... progress) {
        	// Nothing to do here
        }
	     
        protected void onPostExecute(String result) {
        	Log.i(TAG + " " + TAGthread, "onPostExecute status: " + result);
        	Log.w(TAG + " " + TAGthread, "onPostExecute notificationID: " + String.valueOf(notificationID));
        	
        	// Decide what to do depending on uplaod result
	        try {
              	JSONObject jsonObject = new JSONObject(result);
              	String status = jsonObject.getString("status");
              		
              	// Only the status "1" counts as success, and getString also turns a numeric 1 into
              	// "1".
              	if (status.equals("1")) {
	                Toast.makeText(getApplication(), "Fotografija uspešno objavljena!", Toast.LENGTH_LONG).show();
	                mBuilder.setContentTitle("Fotografija uspešno objavljena").setSmallIcon(R.drawable.ic_action_accept).setProgress(0, 0, false);
	                mNotificationManager.notify(notificationID, mBuilder.build());
	                
	                // Refresh live data from server
	                if (getApplicationContext() != null) {
	            	    DataManager dataManager = DataManager.getInstance(getApplicationContext());
	               		dataManager.live.fetchDataFromServer();
	                }
	            } else {
	                // Thrown on purpose, so that any other status shares the error toast and
	                // notification below.
	                throw new Exception("upload status " + status);
	            }
	        }
	        catch (Exception e) {
	        	// Reached for an empty or non-JSON result, a missing "status" field or a status other than "1".
	        	Log.i(TAG + " " + TAGthread, e.toString());
	        	Toast.makeText(getApplication(), "Pri objavi fotografije je prišlo do napake!", Toast.LENGTH_LONG).show();
	        	mBuilder.setContentTitle("Pri objavi fotografije je prišlo do napake").setSmallIcon(R.drawable.ic_action_error).setProgress(0, 0, false);
	        	mNotificationManager.notify(notificationID, mBuilder.build());
	        }
	        
	        // Update counter
	        threadCounter--;
	        // The counter changes only in onPreExecute and onPostExecute, both on the main thread,
	        // so it counts tasks that have started but not finished.
	        Log.w(TAG + " " + TAGthread, "onPostExecute thread count: " + String.valueOf(threadCounter));
	        
	        // Stop service when no more tasks to be run
	        if (threadCounter == 0) {
	        	// The service stops when the last task finishes. A later start command creates it
	        	// again through onCreate.
	        	Log.w(TAG + " " + TAGthread, "onPostExecute thread count: " + String.valueOf(threadCounter));
	    		
	    		// Stop the service
	    		stopSelf();
	        }
        }
    }
}
