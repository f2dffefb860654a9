/*
 * Runs the racing game full-screen, with a RacingView as the content and three ad layouts stacked
 * above it through addContentView. Touches are forwarded to the view's engine as press and release
 * calls. Any menu selection stops the engine, waits for its thread, and swaps in a fresh
 * RacingView beneath the ad layers. Back is passed to RacingView.back, and the activity finishes
 * only when that returns true.
 */
package com.telrilin.shortRaceing.menus;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import com.adview.AdViewLayout;
import com.telrilin.engine.Engine;
import com.telrilin.engine.RacingView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.tencent.ad.KuguoAdsManager;

public class MainMenu extends Activity implements View.OnClickListener {
	private static AdView mAdView;
	private static Handler mHandler;
	RacingView mainView= null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These window changes come before setContentView, because requestFeature must be called
		// before any content is set.
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mainView= new RacingView(this);
		setContentView(mainView);
		// toStart adds the full-width ad layout first, so the banner added next is stacked above
		// it.
		toStart();
		
		 mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		 AdRequest ar = new AdRequest();    
		 
		 ar.setTesting(true);
		 mAdView.loadAd(ar);
		 RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
		                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		 rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 addContentView(mAdView, rParams);

		 // The handler must exist before setAdVisisble runs, because that method posts through it;
		 // the banner therefore starts hidden.
		 mHandler = new Handler();
		setAdVisisble(false);
	}
	
	/**
	 * This method is static so that other code can toggle the banner. Posting to mHandler applies
	 * the change on the thread that ran onCreate.
	 */
	public static void setAdVisisble(final boolean isVisible)
	{
		 if (mAdView != null) {
             mHandler.post(new Runnable() {
                 public void run() {
                 	mAdView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                 }
             });
		 }
		
	}
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Engine e = mainView.getEngine();
		// Touches are ignored while the view has no engine.
		if (e  != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				e.mousePressed(ev.getX(), ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				e.mouseReleased(ev.getX(), ev.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// A move is sent as another press at the new point, so dragging updates the
				// pressed position.
				e.mousePressed(ev.getX(), ev.getY());
				break;
			}
		}
		// The engine calls do not consume the event; the base result is returned.
		return super.onTouchEvent(ev);
	}

	 @Override
     public boolean onMenuItemSelected(int featureId, MenuItem item) {     

		super.onMenuItemSelected(featureId, item);

		// Any menu item restarts the race view: the engine is stopped, its thread joined so it no
		// longer draws, then a new RacingView takes the old one's place under the ad views.
		if(mainView.getEngine()!=null)
		{
		mainView.getEngine().stopAndExit();
		try {
			// Joining the thread ensures the old engine has stopped before its view is detached;
			// any interruption is ignored.
			mainView.getThread().join();
		} catch (Exception e) {}
		mainView.clearEngine();
		ViewGroup content = (ViewGroup) mainView.getParent();
		content.removeView(mainView);
		mainView = new RacingView(this);
		// Index 0 places the new view behind the ad views that were added later.
		content.addView(mainView, 0);
		
		}
		
		return true;
	}

	
	public void onBackPressed()
	{
		// The activity finishes only when the view reports that it has nothing left to go back
		// through.
		if(mainView.back())
		{
			finish();
		}
	}

	
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		 boolean ret_status = false ;
		 // On API levels below 5 the back key arrives only here, so the first press gets the same
		 // handling as onBackPressed, and repeats go to the default handling.
		 int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
		 
		    if (keyCode == KeyEvent.KEYCODE_BACK && SDK_INT < 5 
		        && event.getRepeatCount() == 0) {

		        if(mainView.back())
		        {
		        	finish();
		        }
		        ret_status = true;
		   } else {
		        ret_status = super.onKeyDown(keyCode, event);
		   }
		    
		    return ret_status;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the options menu open, so that a selection can trigger the restart
		// in onMenuItemSelected.
		return true;
	}
	
	@Override
	public void onClick(View v) {
	}

	
	public void toStart() {
		// The manager is a shared instance; its id has to be set before the push and sprite calls
		// that follow.
		KuguoAdsManager paManager = KuguoAdsManager.getInstance();
		// 设置合作ID，申请接口key
		paManager.setCooId(this, "YOUR_KUGUO_COOPERATION_ID");
		// 在活跃用户中推送广告消息
		paManager.receivePushMessage(this, true);
		// 显示开机广告
		paManager.showKuguoSprite(this, 0);

		AdViewLayout adview = new AdViewLayout(this,
				"YOUR_ADVIEW_SDK_KEY");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		adview.setGravity(Gravity.CENTER);

		 // The ad layout fills the width, wraps its height, and is centred; it sits above the
		 // RacingView.
		 addContentView(adview, params);
	}
}
