/*
 * Hosts the Cordova web app and shows a bundled splash video in a full-screen overlay above it
 * until the video finishes. onCreate loads the start page and adds the overlay, onCompletion hides
 * it and drops the view references, and onResume hides it if the activity returns while it is
 * still showing. Adobe Mobile lifecycle collection runs between onResume and onPause.
 */
package uk.co.ee.myee;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.adobe.mobile.Config;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class MyEE extends CordovaActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener    
{    
	private static final String HUAWEI_ASCEND_P1_LTE_MODEL = "U9202L-1";
    private View videoLayoutView;  
    VideoView myvideoView;
    boolean videoCompleted = false;
    int firstResume = 1;
    private static final CharSequence MANUFACTURER_HUAWEI = "huawei";
    private static final CharSequence MANUFACTURER_MICROMAX = "micromax";
    private static final CharSequence MANUFACTURER_SAMSUNG = "samsung";

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The SDK needs the application context before the lifecycle calls in onResume and
        // onPause.
        com.adobe.mobile.Config.setContext(getApplicationContext()); 

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_SHARED.equals(state)) 
        {
            //File is being shared over USB so we can't access the files
        }

        super.loadUrl(launchUrl); 

        // Shows the splash video over the web view until it completes
        videoLayoutView = getLayoutInflater().inflate(R.layout.activity_main, null);
        // Added after loadUrl, so the overlay sits above the web view and covers it while the page
        // loads.
        addContentView(videoLayoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        myvideoView = videoLayoutView.findViewById(R.id.videoview);
        myvideoView.setOnCompletionListener(this);
        myvideoView.setOnErrorListener(this);
        // Plays the raw resource through an android.resource URI built from this package name.
        myvideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.animation));
        myvideoView.start();
        AudioManager audiomanager=((AudioManager)getSystemService(Context.AUDIO_SERVICE)); 
		boolean audioPlayStatus=audiomanager.isMusicActive();
		boolean audioWiredHeadSetStatus=audiomanager.isWiredHeadsetOn();
    }

	@Override
    public void onCompletion(MediaPlayer mp) 
    {
        videoLayoutView.setVisibility(View.GONE);
        // Clearing the URI and nulling both fields releases the video, and onResume then sees null
        // and skips the hide.
        myvideoView.setVideoURI(null);
        myvideoView = null;
        videoLayoutView = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
        // Returning false leaves the error to the VideoView's default handling.
        return false;
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        Config.collectLifecycleData();

        // firstResume is 1 only for the resume right after onCreate, so the video keeps playing
        // then; a later resume, such as after the user leaves mid-video, hides the overlay.
        if((firstResume == 0) && (videoLayoutView != null))
        {
            videoLayoutView.setVisibility(View.GONE);
        }
        firstResume = 0;
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CordovaWebView cwv = makeWebView();
        cwv.clearCache(true);
    }

    
}
