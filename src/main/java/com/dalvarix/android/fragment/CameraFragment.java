/*
 * Base fragment for camera screens. onCreate takes the application object as the shared
 * CameraManager, and buildRequestParams then uses its user parameters and account time zone to
 * build a request map with a start/end window in epoch milliseconds. The other helpers attach the
 * top-bar menu button and the tile/list icons to the hosting FragmentTabsActivity, pop the back
 * stack, or stretch a dialog to full screen. onCreate must run before any method that reads
 * cameraManager.
 */
package com.dalvarix.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.prosegur.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class CameraFragment extends Fragment {
  /**
   * Set in onCreate from the application object, so it is null before then.
   */
  protected CameraManager cameraManager;
  protected ImageView hamburgerButton;
  
  public enum SelectorType { SELECTOR_ZONE, SELECTOR_GROUP, SELECTOR_LOCKED };
  
  public void updateActivity() {
    getActivity().getSupportFragmentManager().popBackStack();
  }
  
  public CameraManager getCameraManager() {
    return cameraManager;
  }
  
  protected void refreshCameraManager() {
    CameraManager.hideKeyboard(getActivity());
  }
  
  /**
   * Returns a new map holding the user params plus camera_id, mobile, start and end. When isPhoto
   * is false, datetime is a dd-MM-yyyy date, and the window runs from midnight range days earlier
   * to 23:59:59 on that date; when true, datetime is epoch milliseconds and the window spans range
   * days on either side.
   */
  protected HashMap<String, String> buildRequestParams(final String cameraId, final String datetime, final int range, final boolean isPhoto) {
    HashMap<String,String> params = new HashMap<String,String>( cameraManager.getUserParams() );
    params.put("camera_id", cameraId);
    params.put("mobile", "yes");
    GregorianCalendar gCal = new GregorianCalendar();
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    // Dates are parsed in the account's time zone, not the device's.
    sdf.setTimeZone( TimeZone.getTimeZone(getCameraManager().getAccountInfo().getTimeZone()) );
    if (isPhoto == false) {                       
          String start = datetime+" 00:00:00";
      try {
        gCal.setTime( sdf.parse(start) );
        // 24L makes the product long math; range 3 subtracts 259,200,000 ms from midnight.
        params.put("start", String.valueOf(gCal.getTimeInMillis()-(range*24L*60*60*1000)) );
        gCal.setTime( sdf.parse(datetime + " 23:59:59") );
        params.put("end", String.valueOf(gCal.getTimeInMillis()) );
      } catch (ParseException e) {
        e.printStackTrace();
      }
    } else {
      // Example: datetime "1000000000" and range 1 give start 913600000 and end 1086400000; a
      // non-numeric datetime throws NumberFormatException.
      params.put("start", String.valueOf(Long.valueOf(datetime) - (range*24L*60*60*1000)));
      params.put("end", String.valueOf( Long.valueOf(datetime) + (range*24L*60*60*1000)) );               
    }
    return params;
  }
  
  public void makeFullScreen(Dialog dialog) {
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    Window window = dialog.getWindow();
    // Starts from the dialog's current attributes so that only width and height change.
    lp.copyFrom(window.getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(lp);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The cast requires the application class to be a CameraManager.
    cameraManager = (CameraManager)getActivity().getApplication();
  }
  
  public void setupHamburgerButton(View v) {
    hamburgerButton = (ImageView) v.findViewById(R.id.top_bar_hamburger_button);
    hamburgerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((FragmentTabsActivity)getActivity()).toggleMenu();
      }
    });          
  }
  
  public void setDisplayIcons(ImageButton btnTiles, ImageButton btnList) {
    // Each branch gives the two buttons opposite variants, one plain and one black, based on the
    // host's showTiles flag.
    if (((FragmentTabsActivity)getActivity()).showTiles) {   
      btnTiles.setBackgroundDrawable(getResources().getDrawable(R.drawable.square_display));
      btnList.setBackgroundDrawable(getResources().getDrawable(R.drawable.lis_display_black));         
    } else {                      
      btnTiles.setBackgroundDrawable(getResources().getDrawable(R.drawable.square_display_black));
      btnList.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_display));         
    }         
  }
}
