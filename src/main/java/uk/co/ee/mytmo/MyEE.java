/*
 * Runs as the app's main Cordova activity. It loads the start page, plays a splash video from a
 * raw resource over the web view, and hides the video when it ends or when the activity resumes
 * again. Resume and pause are forwarded to Config so that it collects lifecycle data.
 */
package uk.co.ee.mytmo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.VideoView;

import com.adobe.mobile.Config;

import org.apache.cordova.CordovaActivity;

public class MyEE extends CordovaActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener 
{
	VideoView myvideoView;

	private View videoLayoutView;

	boolean videoCompleted = false;

	/**
	 * 1 until the first onResume and 0 after it. For example, in the order onCreate, onResume and
	 * then a later onResume, only the later one hides the video.
	 */
	int firstResume = 1;

	private static final CharSequence MANUFACTURER_HUAWEI = "huawei";
	private static final String HUAWEI_ASCEND_P1_LTE_MODEL = "U9202L-1";
	private static final CharSequence MANUFACTURER_MICROMAX = "micromax";
	private static final CharSequence MANUFACTURER_SAMSUNG = "samsung";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Config.setContext(this.getApplicationContext());

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_SHARED.equals(state))
		{ 
			// Shared storage is not handled
		}

		// launchUrl is set by CordovaActivity from the start page in the app's Cordova
		// configuration.
		loadUrl(launchUrl);

		// The splash video plays over the web view; onCompletion hides it.
		videoLayoutView = getLayoutInflater().inflate(R.layout.activity_main, null);
		addContentView(videoLayoutView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		myvideoView = videoLayoutView.findViewById(R.id.videoview);
		myvideoView.setOnCompletionListener(this);
		myvideoView.setOnErrorListener(this);
		// The android.resource URI points the VideoView at the raw resource by its package name
		// and resource id.
		myvideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.animation));
		myvideoView.start();

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.isMusicActive();
		am.isWiredHeadsetOn();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Hides the overlay and drops the video and view references; the null checks in onResume
		// rely on this.
		videoLayoutView.setVisibility(View.GONE);
		myvideoView.setVideoURI(null);
		myvideoView = null ;
		videoLayoutView = null ;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Returning false leaves the error to VideoView's default handling, which shows a dialog
		// and then calls onCompletion, so the overlay is still hidden.
		return false;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Must pair with pauseCollectingLifecycleData in onPause so that session timing stays
		// balanced.
		Config.collectLifecycleData();
		// videoLayoutView is null once the video has finished, so the check avoids hiding a
		// released view.
		if ((firstResume == 0) && (videoLayoutView != null))
			videoLayoutView.setVisibility(View.GONE);

		firstResume = 0;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		Config.pauseCollectingLifecycleData();
	}
}
