/*
 * Shows a title-less dialog with two buttons and passes the user's choice back to the hosting
 * activity: one button asks for a camera photo, the other for a pick from the gallery. The host
 * activity is taken as the listener in onAttach, so it must implement DialogPhotoSelectListener.
 * Each button calls its listener method and then dismisses the dialog, and any dismissal ends in
 * dismissSelectDialog through onDismiss.
 */
package org.bridarix.android.app.fotoupload;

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

import org.bridarix.android.app.R;

public class DialogPhotoSelect extends DialogFragment {
	
	// Debugging
    private static final String TAG = DialogPhotoSelect.class.getSimpleName();
    
    /**
     * Set in onAttach. The click handlers and onDismiss use it without a null check, so they
     * depend on attachment having happened first.
     */
    DialogPhotoSelectListener mListener;
 
    public interface DialogPhotoSelectListener {
    	public void takePhotoWithCamera();
    	public void selectPhotoFromGalerry();
    	public void dismissSelectDialog();
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        Log.i(TAG, "onAttach");
        
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogPhotoSelectListener so we can send events to the host
            mListener = (DialogPhotoSelectListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement DialogPhotoSelectListener");
        }
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.i(TAG, "onCreateView");
    	
    	if (savedInstanceState == null) {
    		Log.w(TAG, "onCreateView - savedInstanceState is null");
    	}
    	else {
    		Log.w(TAG, "onCreateView - savedInstanceState is not null");
    	}
    	
		View view = inflater.inflate(R.layout.dialog_photo_select, container, false);
		Button takePhoto = (Button) view.findViewById(R.id.button);
		Button pickPhoto = (Button) view.findViewById(R.id.button2); 
		
    	takePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.takePhotoWithCamera();
				// The listener runs before dismiss(), so the host gets takePhotoWithCamera first
				// and dismissSelectDialog afterwards through onDismiss.
				dismiss();
			}
		});
    	
    	pickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.selectPhotoFromGalerry();
				dismiss();
			}
		});
		
		return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the window content is set, which the
        // fragment does only after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	Log.i(TAG, "onDismiss");
    	// Reached after a button press and also after a cancel, so the host is told about the
    	// close either way.
    	mListener.dismissSelectDialog();
    }
}
