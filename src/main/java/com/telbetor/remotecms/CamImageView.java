/*
 * Shows one camera channel by pulling a frame from the shared BootService into an RGB_565 bitmap
 * on every onDraw: GetPic in live mode, GetPBPic in playback mode. In playback, a Timer started by
 * playbakcPicInfoUpdate invalidates the view at the stream's frame rate. The owner must pass touch
 * events to TouchEvent, which pans and pinch-zooms; that zoom only takes effect when forceSize is
 * set. SetChannel, onDraw and ScreenShot share the bitmap and channel under iLock, and ScreenShot
 * stamps the current frame and saves it as a JPEG.
 */
package com.telbetor.remotecms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.telbetor.cclientjni.CClientJni;
import com.telbetor.gestures.TouchManager;
import com.telbetor.math.Vector2D;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CamImageView extends ImageView{
	enum ViewType {		
		ViewTypeLive,
		ViewTypePlay,        
	};	
	Context mcontext;		
	ViewType viewType = ViewType.ViewTypeLive;
	public String ch_name;		
	Bitmap theBMP = null;	
	/**
	 * Static, so SetCClient on any view sets the service for every CamImageView; onDraw draws
	 * nothing while it is null.
	 */
	static BootService myService;
	CClientJni theClient = null;
	/**
	 * -1 means no channel; onDraw then shows the logo resource instead of a frame.
	 */
	int channel = -1;
	/**
	 * Held by SetChannel, onDraw and ScreenShot so the bitmap is not refilled while it is cleared,
	 * drawn or compressed; TouchEvent does not take it.
	 */
	Object iLock = new Object();
	private TouchManager touchManager = new TouchManager(2);
	private Vector2D position = new Vector2D();
	private float scale = 1.0f;
	
	Timer timer;
	long csmFPS;

	Rect rectSrc = new Rect();
	Rect rectDst = new Rect();	
	/**
	 * When true, onDraw fits the bitmap into the view keeping its aspect ratio and applies zoom
	 * and pan; when false it draws the bitmap 1:1 from the top-left corner.
	 */
	boolean forceSize = false;
	
	public CamImageView(Context context) {
		super(context);
		
		mcontext = context;
		this.setBackgroundColor(Color.BLACK);
	}
	
	public CamImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		mcontext = context;		
	}

	public CamImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mcontext = context;
	}
	
	public void SetCClient(BootService service)
	{
		myService = service;
	}
	
	public void SetChannel(int ch)
	{
		synchronized (iLock)
		{
			channel = ch;		
			
			// A newly selected channel starts unzoomed and unpanned.
			scale = 1;//초기화
			position.set(0, 0);
			
			forceSize = false;
			if(theBMP != null)
				theBMP.eraseColor(Color.BLACK);
				
		}
		// postInvalidate may be called from any thread, unlike invalidate.
		postInvalidate();
	}
	
	public int GetChannel()
	{
		return channel;
	}
	
	public void SetMode(ViewType v)
	{
		viewType = v;
	}
	
	/**
	 * Runs on the Timer thread, so it can only use postInvalidate; the caller ignores the return
	 * value.
	 */
	public TimerTask UpdatePicTick()
	{
		postInvalidate();
		return null;
	}

	/**
	 * 터치패턴별로 제어
	 */
	public boolean TouchEvent(MotionEvent event)
	{
		try
		{
			touchManager.update(event);

			// One pointer pans by its move delta; two pointers scale by current over previous
			// distance, e.g. fingers spreading from 100 to 120 px multiply scale by 1.2.
			if (touchManager.getPressCount() == 1) {
				position.add(touchManager.moveDelta(0));

			} else if (touchManager.getPressCount() == 2) {
				Vector2D vec1 = touchManager.getVector(0, 1);
				Vector2D vec2 = touchManager.getPreviousVector(0, 1);
				float len1 = vec1.getLength();
				float len2 = vec2.getLength();

				// Skips the ratio when the previous distance is zero, which would divide by zero.
				if(len2 != 0.0f) {
					scale *= (len1 / len2);
				}

				Log.i("MoveMent", "scale:" + scale);
			}

			// Scale never stays below 1, and returning to 1 also recenters the image.
			if(scale <= 1) {
				scale = 1;
				position.set(0, 0);
			}

			// In live mode this uses invalidate, which must run on the UI thread.
			if(viewType == ViewType.ViewTypePlay)
				postInvalidate();
			else
				invalidate();
		} catch(Throwable e) {}
		return true;
	}
	
	public void forceBitmapSize(int width, int height)
	{		
		// A later onSizeChanged replaces this bitmap with a view-sized one, but forceSize stays
		// set.
		theBMP = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
		forceSize = true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);			
		// The bitmap matches the view, so drawing without forceSize fills the view 1:1.
		theBMP = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);		
	}

	 public void ScreenShot()
	  {
	    String filename = "";

	    // 현재 날짜정보 받아오기
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    Date date = new Date();

	    // The name is the channel name, a space, then a yyyyMMdd_HHmmss timestamp, saved with a
	    // .jpg extension.
	    filename = ch_name +" "+ format.format(date);

	    File output=null;

	    String dirPath = Environment.getExternalStorageDirectory().getPath() + "/CMS_ScreenShot";
	    File saveFolder = new File(dirPath);

	    if (!saveFolder.exists()){
	      // mkdir creates only the last folder and its result is not checked; if the folder is
	      // missing, the stream below throws and the permission toast is shown.
	      saveFolder.mkdir();
	    }



	    String path = saveFolder.getPath();


	    try{


	    output = new File(path,filename+".jpg");
	    FileOutputStream outputStream = new FileOutputStream(output);

	    // Drawn and saved under the lock that onDraw and SetChannel hold while they use theBMP.
	    synchronized (iLock) {
	    Canvas c = new Canvas(theBMP);

	    Paint paint = new Paint();
	    paint.setColor(Color.RED);
	    paint.setStrokeWidth(12);
	    paint.setTextSize(30);

	    c.drawText(filename,30,30,paint);
	    // The name was drawn into theBMP itself, so the saved JPEG carries it at quality 100.
	    theBMP.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
	    outputStream.close();

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    }
	    Toast.makeText(this.getContext(),getResources().getString(R.string.text_screenShot), Toast.LENGTH_SHORT).show();

	    }catch(IOException e)
	    {
	      // Any IOException here, including a failure to open the file, is reported with the
	      // permission message.
	      Toast.makeText(this.getContext(), getResources().getString(R.string.permission_check),
	          Toast.LENGTH_SHORT ).show();

	      e.printStackTrace();
	      return;
	    }

	  }    



	/**
	 * In playback mode this restarts the refresh timer with a period of 1000/fps ms in integer
	 * division, e.g. 30 fps gives 33 ms; fps 0 throws ArithmeticException, and fps above 1000
	 * gives period 0, which Timer.schedule rejects.
	 */
	public void playbakcPicInfoUpdate(int fps,boolean size,int width, int height)
	{
		if(viewType == ViewType.ViewTypePlay) {
			csmFPS = fps;
			if(timer != null)
			{	
				// Cancelling the old timer first keeps only one timer ticking.
				timer.cancel();
				timer = null;
			}	
			timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					UpdatePicTick();					
				}
			}, 0, 1000/csmFPS);
		}
		
		// Passing false leaves forceSize as it was; it never clears it.
		if(size)
			forceSize = true;
			
	}
	
	public void Timer_pause(){
		
		// The cancelled timer is kept; playbakcPicInfoUpdate cancels it again, which has no
		// effect, and then creates a new one.
		if(timer != null){
			timer.cancel();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		synchronized (iLock)
		{
			if(channel >= 0 && theBMP != null  && myService != null)
			{
				if(theBMP.getWidth() > 0 && theBMP.getHeight() > 0)
				{
					// A new frame is copied into theBMP on each draw, so the redraw rate is the
					// picture rate.
					if(viewType == ViewType.ViewTypeLive){
						myService.GetPic(channel, theBMP);
					}
					else if(viewType == ViewType.ViewTypePlay){
						myService.GetPBPic(channel, theBMP);
					}
	
					rectSrc.set(0, 0, theBMP.getWidth(), theBMP.getHeight());
					// Fit example: a 640x480 bitmap in a 1920x1080 view gives rateX 3 and h 1440 >
					// 1080, so rateY 2.25 gives w 1440, and rectDst is (240,0,1680,1080).
					if(forceSize)
					{
						int vw = this.getWidth();
						int vh = this.getHeight();
	
						double rateX = (double)vw/theBMP.getWidth();						
						double rateVal = rateX;
						int h = (int)(theBMP.getHeight()*rateVal);						
						int w = vw;
						if(h > vh)
						{
							double rateY;
							rateY = (double)vh/theBMP.getHeight();						
							rateVal = rateY;
							w = (int)(theBMP.getWidth()*rateVal);
							h = vh;
						}															
						
						rectDst.set(0 + (vw - w)/2, 0 + (vh - h)/2, w + (vw - w)/2, 0 + h + (vh - h)/2);
						// Zoom grows the fitted rect equally about its center, e.g. w 1080 at
						// scale 2 adds 540 on each side, then shifts it by the pan position.
						if(scale > 1){
							rectDst.left -= ((int)(w*scale) - w) / 2;
							rectDst.right += ((int)(w*scale) - w) / 2;
							rectDst.top -= ((int)(h*scale) - h) / 2;
							rectDst.bottom += ((int)(h*scale) - h) / 2;
							rectDst.offset((int)position.getX(), (int) position.getY());
						}
					}else{
						rectDst.set(rectSrc);
					}
	
					
					canvas.drawBitmap(theBMP, rectSrc, rectDst, null);
				}
			}
			if(channel == -1)
			{
				// The logo is painted by super.onDraw on the next pass, not this one.
				setImageResource(R.drawable.img_logo);
			}
		}
	}

	// Touch input is handled through TouchEvent.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false passes the event to the parent, and after a false ACTION_DOWN this view
		// gets no further events of that gesture.
		return false;
	}
}
