/*
 * Shows one full-screen, semi-transparent panel of media details at a time. showMediaInfo
 * dismisses any still-showing previous panel, then fills each row with a label and value pair
 * coloured by buildInfoText. It hides the duration and frame-rate rows for media type 1 and fills
 * the location row only when both coordinates are non-zero. After that it shows the dialog and
 * lowers its window alpha. A tap anywhere on the layout closes it through dismissMediaInfo, which
 * acts only for the owning activity.
 */
package com.oblatix.sports.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.gallery.gps.GpsCoordinate;
import com.geonaute.geyeconnect.R;

public class MediaInfoDialog extends Dialog {

	/**
	 * The panel currently or last shown; replaced on every showMediaInfo call and read by
	 * dismissMediaInfo.
	 */
	private static MediaInfoDialog instance;
	
	public MediaInfoDialog(Context context, int theme) {
        super(context, theme);
   }

	@SuppressLint("NewApi") public static MediaInfoDialog showMediaInfo(final Activity ownerActivity, int mediaType, String optionTime, 
					String videoDuration, String videoResolution, String frameRate, String frameLocation,
					long mediaSize,double latitude, double longitude, String address) {
	
		if (instance != null && instance.isShowing()) {
			instance.dismiss();
		}
		
		instance  = new MediaInfoDialog(ownerActivity, R.style.Dialog_Fullscreen);
		
        View layout = LayoutInflater.from(ownerActivity).inflate(R.layout.media_info_dialog_layout, null);
		
		TextView optionTimeText = (TextView) layout.findViewById(R.id.option_time_text);
		TextView videoDurationText = (TextView) layout.findViewById(R.id.video_duration_text);
		TextView videoResolutionText = (TextView) layout.findViewById(R.id.resolution_text);
        TextView frameRateText = (TextView) layout.findViewById(R.id.frame_rate_text);
        TextView mediaSizeText = (TextView) layout.findViewById(R.id.media_size_text);
        
        View videoDurationLayout = layout.findViewById(R.id.video_duration_layout);
        View frameRateLayout = layout.findViewById(R.id.frame_rate_layout);
        
        View frameLocationLayout = layout.findViewById(R.id.frame_location_layout);
        TextView frameLocationsText = (TextView) layout.findViewById(R.id.frame_location_text);
        
        // The listener sits on the root layout, so a tap anywhere on the panel closes it.
        layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissMediaInfo(ownerActivity);
			}
		});
        
        // media type 1 has no duration or frame rate
        if(mediaType == 1){
        	videoDurationLayout.setVisibility(View.GONE);
        	frameRateLayout.setVisibility(View.GONE);
        }else{
        	videoDurationLayout.setVisibility(View.VISIBLE);
        	frameRateLayout.setVisibility(View.VISIBLE);
        	// The label and value colours come from the mediainfotext and white resources, the
        	// same pair used for every row.
        	videoDurationText.setText(buildInfoText(ownerActivity.getResources().getString(R.string.video_duration),
            		ownerActivity.getResources().getColor(R.color.mediainfotext),videoDuration,
            		ownerActivity.getResources().getColor(R.color.white)));
        	// The suffix is appended to the raw value, so "30" is shown as "30P".
        	frameRateText.setText(buildInfoText(ownerActivity.getResources().getString(R.string.frame_rate),
            		ownerActivity.getResources().getColor(R.color.mediainfotext),frameRate+"P",
            		ownerActivity.getResources().getColor(R.color.white)));
        }
         
        // Both coordinates must be non-zero, so a point with either coordinate exactly 0 gets no
        // location text.
        if(latitude != 0 && longitude != 0){
        	frameLocationLayout.setVisibility(View.VISIBLE);
        	 GpsCoordinate  gpsCoordinate = new GpsCoordinate(latitude,longitude);
             String mediaLocation = gpsCoordinate.getLatitudeString()+" "+gpsCoordinate.getLongitudeString();
             // The text shown is the two GpsCoordinate strings joined by a space, then the address
             // on its own line.
             frameLocation = mediaLocation +"\n"+address;
        	frameLocationsText.setText(buildInfoText(ownerActivity.getResources().getString(R.string.location),
            		ownerActivity.getResources().getColor(R.color.mediainfotext),frameLocation,
            		ownerActivity.getResources().getColor(R.color.white)));
        }
       
        optionTimeText.setText(buildInfoText(ownerActivity.getResources().getString(R.string.option_time),
        		ownerActivity.getResources().getColor(R.color.mediainfotext),optionTime,
        		ownerActivity.getResources().getColor(R.color.white)));
        
        videoResolutionText.setText(buildInfoText(ownerActivity.getResources().getString(R.string.resolution),
        		ownerActivity.getResources().getColor(R.color.mediainfotext),videoResolution, 
        		ownerActivity.getResources().getColor(R.color.white)));
        // The byte count is turned into readable text by MediaDatabase.formatFileSize before it is
        // coloured.
        mediaSizeText.setText(buildInfoText(ownerActivity.getResources().getString(R.string.video_size),
        		ownerActivity.getResources().getColor(R.color.mediainfotext),MediaDatabase.getInstance().formatFileSize(ownerActivity, mediaSize),
        		ownerActivity.getResources().getColor(R.color.white)));
   
        
        instance.setOwnerActivity(ownerActivity);
        instance.setContentView(layout);
        instance.show();
        
        // Window attributes are changed after show(); an alpha of 0.7 makes the whole window 70%
        // opaque.
        WindowManager.LayoutParams params = instance.getWindow().getAttributes();
		params.alpha = 0.7f;
        instance.getWindow().setAttributes(params);
        
        return instance;
	}

	
	 /**
	  * Concatenates label and value, then colours each part with its own span. For example, label
	  * "Size: " (6 chars) and value "12 MB" (5 chars) give a label span over [0,6) and a value
	  * span over [6,11). value must be non-null because its length is read. With
	  * SPAN_EXCLUSIVE_INCLUSIVE, text inserted at a span's end takes on that span's colour.
	  */
	 private static CharSequence buildInfoText(String label, int labelColor, String value,
	            int valueColor) {
	        final SpannableStringBuilder builder = new SpannableStringBuilder();
	        builder.append(label).append(value);
	        int labelEnd = label.length();
	        int valueEnd = label.length() + value.length();
	        final ForegroundColorSpan valueSpan = new ForegroundColorSpan(valueColor);
	        builder.setSpan(new ForegroundColorSpan(labelColor), 0, labelEnd,
	                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	        builder.setSpan(valueSpan, labelEnd, valueEnd,
	                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	        return builder;
	 }
	
	
	 public static void dismissMediaInfo(Activity ownerActivity){
		 if (instance != null && instance.isShowing()) {
			 // Only the activity that opened the panel can close it this way.
			 if (instance.getOwnerActivity() == ownerActivity) {
				 instance.dismiss();
			 }
		 }
	}
}
