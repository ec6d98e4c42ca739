/*
 * Shows a dialog without a title bar that offers to open connection settings or to close, and
 * passes each choice to the host activity through NoInternetDialogListener. onAttach casts the
 * host to that listener, so every later click and onDismiss depends on the cast having worked. A
 * host that does not implement the interface fails when the fragment attaches, with a
 * ClassCastException that names the activity. The content comes from onCreateView, while
 * onCreateDialog only removes the title from the default dialog window.
 */
package org.bridarix.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class DialogNoInternet extends DialogFragment {
	private static final String TAG = DialogNoInternet.class.getSimpleName(); 
	
	 /**
	  * Set in onAttach and read by both button handlers and by onDismiss; it stays null until the
	  * fragment is attached.
	  */
	 NoInternetDialogListener mListener;
	
	 /**
	  * Host activities implement this interface. openConnectionsSettings is called by the first
	  * button, and dismissNoInternetDialogDialog is called by the second button and by onDismiss.
	  */
	 public interface NoInternetDialogListener {
	        public void openConnectionsSettings();
	        public void dismissNoInternetDialogDialog();
	 }
	 
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        Log.i(TAG, "onAttach");
	        // Verify that the host activity implements the callback interface
	        try {
	            // Instantiate the NoInternetDialogListener so we can send events to the host
	            mListener = (NoInternetDialogListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement NoInternetDialogListener");
	        }
	    }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		 	Log.i(TAG, "onCreateView");
		 	
		 	if(savedInstanceState == null){
	            Log.w(TAG, "onCreateView - savedInstanceState is null");
	        } else
	        	Log.w(TAG, "onCreateView - savedInstanceState is not null");

	        // Inflated with attachToRoot false because the DialogFragment puts the returned view
	        // into its dialog itself.
	        View v = inflater.inflate(R.layout.dialog_no_internet, container, false);
	        
	        Button openSettings = (Button) v.findViewById(R.id.button);
	        Button close = (Button) v.findViewById(R.id.button2);
	        
	        openSettings.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
	        		mListener.openConnectionsSettings();
	        		// Dismissing here also leads to onDismiss below, which notifies the host again
	        		// through dismissNoInternetDialogDialog.
	        		dismiss();
	        	}
	        });
	        
	        close.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
	        		mListener.dismissNoInternetDialogDialog();
	        		dismiss();
	        	}
	        });

	        return v;
	 }
	 
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
		 	Log.i(TAG, "onCreateDialog");
		 	
	        // A window feature has to be requested before the dialog gets its content view, so it
	        // is requested here on the newly created dialog, before the view from onCreateView is
	        // attached.
	        Dialog dialog = super.onCreateDialog(savedInstanceState);
	        // request a window without the title
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	 }
    
    @Override 
    public void onDismiss(DialogInterface dialog){
    	super.onDismiss(dialog);
    	Log.i(TAG, "onDismiss");
    	// Runs on every dismissal, such as a back press or a cancel, so the host learns the dialog
    	// closed even when no button was clicked.
    	mListener.dismissNoInternetDialogDialog();
    }
}
