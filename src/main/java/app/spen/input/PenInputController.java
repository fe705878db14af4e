package app.spen.input;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenSimpleSurfaceView;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;

import app.signature.DigitalizedJson;
import app.signature.SignatureStrings;
import app.signature.TouchListener;
import app.signature.model.Coordinate;
import app.signature.model.SignArea;
import app.signature.model.SignatureData;
import app.signature.model.SignatureData.ToolType;
import app.signature.view.SignatureRecorder;

import java.io.IOException;
import java.util.Locale;

public class PenInputController implements SignatureRecorder
{
	private static String[] modelPrefixes = {"GT-N", "SM-P", "SM-N"};
	
	private enum SupportLevel
	{
		SUPPORTED, NOT_SUPPORTED, PARTIALLY_SUPPORTED
	};

	private TouchListener listener;
	
	private SpenNoteDoc  noteDoc;
    private SpenPageDoc  pageDoc;
    
    private SignatureData signatureData;
    private boolean   enabled = true;
  
    private float       maxPressure = 0.0f;
    private float       minPressure = 1.0f;
    private float       density     = 1.0f;
    private long        startTime   = 0;
    private boolean     strokeStarted = false;
    
    /**
     * a string containing the points which constitutes the stroke in a JSON
     * array format
     */
    private StringBuilder strokeBuffer;
    
    SpenSimpleSurfaceView surfaceView;
    
    private int inputMode = MotionEvent.TOOL_TYPE_FINGER;
	private boolean fingerEnabled = true;

	private SupportLevel handleSdkError(final Activity activity, SsdkUnsupportedException error)
	{
		error.printStackTrace();
        int errorType = error.getType();
        
        // vendor or device not supported
        if(errorType == 0 ||
        		errorType == 1)
        {
        	if(activity != null)
        	{
	            Log.w(PenInputController.class.getCanonicalName(), activity.getString(SignatureStrings.sdkNotSupported), error);
        	}
        }
        else if(errorType == 2)
        {
        	showMarketDialog(activity,activity.getString(SignatureStrings.sdkNotInstalled),false);
        }
        else if(errorType == 3)
        {
        	showMarketDialog(activity,activity.getString(SignatureStrings.sdkUpdateRequired),false);
        }
        else if(errorType == 4)
        {
        	showMarketDialog(activity,activity.getString(SignatureStrings.sdkUpdateRecommended),false);
        	return SupportLevel.PARTIALLY_SUPPORTED;
        }
        
        // Only type 4 still lets input work, partially. Every other type, including unknown ones,
        // counts as not supported.
        return SupportLevel.NOT_SUPPORTED;
		
	}

	/**
	 * Tells whether touch events should be dispatched.
	 * <p/>
	 * When only the pen input is enabled, finger touches disable the finger
	 * action of the surface view and are not dispatched.
	 * <p/>
	 * Finally, if the panel global state is set to disabled, the block will
	 * return false.
	 *
	 * @param e touch event
	 * @return true if panel enabled and touch event type matches the input mode, false otherwise
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean shouldDispatch(MotionEvent e)
	{
		boolean compatible = true;
		
		// Ignore finger events while in pen mode.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// In stylus-only mode each finger event turns the surface view's finger action off
			// again and is not dispatched.
			if(inputMode == MotionEvent.TOOL_TYPE_STYLUS && e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER)
			{
				surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, 0);
				compatible = false;
			}
		}
		
		// notify of tool change
		onToolChanged(e);

		if(compatible && enabled)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Shows a dialog offering to open the market page of the S Pen SDK.
	 *
	 * @param message  the message to show
	 * @param finishOnDismiss whether the activity should finish upon dismissal
	 */
	private void showMarketDialog(final Activity activity, String message, boolean finishOnDismiss)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		builder.setTitle(activity.getString(SignatureStrings.sdkDialogTitle)).setMessage(message)
				.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("market://details?id=com.samsung.android.sdk.spen30");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						activity.startActivity(intent);
						dialog.dismiss();
						// Accepting always finishes the activity, whatever finishOnDismiss says.
						activity.finish();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int which)
				{
					if(finishOnDismiss)
					{
						activity.finish();
					}
					dialog.dismiss();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialogInterface)
				{
					if(finishOnDismiss)
					{
						activity.finish();
					}
				}
			}).show();
	}
	
	/** 
	 * Clear the current signature data by removing existing strokes
	 */
	@Override
    public void clear()
	{
		startTime = 0;
		if(fingerEnabled)
		{
			inputMode = MotionEvent.TOOL_TYPE_FINGER;
		}
		else
		{
			inputMode = MotionEvent.TOOL_TYPE_STYLUS;
		}
	    // Dropping the buffer makes the next recorded event start a new "[" and reset
	    // strokeStarted.
	    strokeBuffer = null;
	    minPressure = 1.0f;
	    maxPressure = 0f;
	    if(pageDoc != null)
	    {
	        pageDoc.removeAllObject();
	    }
	    if(surfaceView != null)
	    {
	        surfaceView.update();
	        if(fingerEnabled)
	        {
	        	surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, 2);
	        }
	    }
	}
	
	/**
	 * Returns a JSON version of the recorded strokes
	 * <p>
	 * Form : an array of strokes, each an array of points
	 * [x,y,pressure,time,0,azimuth,elevation,down]
	 *
	 * @return the points of the recorded strokes
	 */
	@Override
	public String getPointsJson() 
	{
		if(strokeBuffer != null && surfaceView != null)
	    {
		    StringBuilder sb = new StringBuilder(strokeBuffer);
		    if(sb.length() > 2)
		    {
			    // The buffer holds strokes without the outer array brackets; strokes are separated
			    // by "],[" and points end with ",". Trimming two characters drops either the
			    // trailing ",[" after a closed stroke or the "]," of the last open point. With one
			    // closed stroke, "[[a],[b]],[" becomes "[[a],[b]]", which is wrapped to
			    // "[[[a],[b]]]". A buffer holding only "[" means nothing was recorded, so null is
			    // returned.
			    sb.setLength(sb.length() - 2);
		    }
		    else
		    {
			    return null;
		    }
	        String stroke = "[" + sb + "]";
	        // close a stroke that is still in progress
	        if(stroke.length() > 3 && !"]".equals(String.valueOf(stroke.charAt(stroke.length() -2))))
	        {
	        	stroke = stroke.concat("]]");
	        }
		    return stroke;
	    }
		return null;
	}
	
	/**
	 * Connects the controller with the canvas for rendering.
	 * <p/>
	 * Pen input capabilities are determined here.
	 *
	 * @param parent     the parent view
	 * @param activity   the parent activity
	 * @param properties pen settings, may be null
	 */
	@Override
	public boolean attach(FrameLayout parent, Activity activity, Coordinate properties)
	{
		// Any previous surface view and note document are closed before new ones are created, so
		// attach can be called again.
		release();

		signatureData = new SignatureData();
		// The timestamp is stored in seconds.
		signatureData.setTimestamp(System.currentTimeMillis() / 1000);

	    
	    density = activity.getResources().getDisplayMetrics().density;
	    strokeBuffer = null;
	    startTime = 0;
	    
	    boolean hasPenSupport = true;

	    Spen spen = new Spen();
	    try
	    {
		    spen.initialize(activity);
		    hasPenSupport = spen.isFeatureEnabled(0);
	    }
	    catch(Throwable e)
	    {
			// if SDK not supported
		    SupportLevel level = SupportLevel.NOT_SUPPORTED;
		    if(e instanceof SsdkUnsupportedException)
		    {
			    level = handleSdkError(activity, (SsdkUnsupportedException) e);
		    }
		    // Any failure while initializing leaves no surface view and returns false, unless the
		    // SDK only recommends an update. Only the SDK's own exception is reported to the user.
		    if(level != SupportLevel.PARTIALLY_SUPPORTED)
		    {
			    return false;
		    }
	    }
	    

	    surfaceView = new SpenSimpleSurfaceView(activity);
	    parent.addView(surfaceView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	    // Drawing on top with a transparent format keeps the views underneath visible through the
	    // signature surface.
	    surfaceView.setZOrderOnTop(true);
	    surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
	    
	    // set tool type behavior
	    if(properties == null || properties.isEnabled())
	    {
		    surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, 2);
		    inputMode = MotionEvent.TOOL_TYPE_FINGER;
		    fingerEnabled = true;
	    }
	    else
	    {
		    surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, 0);
		    inputMode = MotionEvent.TOOL_TYPE_STYLUS;
		    fingerEnabled = false;
	    }
	    signatureData.setToolType(getType());
	    surfaceView.setToolTypeAction(5, 0);
	    surfaceView.setToolTypeAction(6, 0);
	    
	    surfaceView.setTouchListener(new SpenTouchListener()
	    {
		    public boolean onTouch(View view, MotionEvent event)
		    {
			    if(shouldDispatch(event))
			    {
				    // startTime of 0 marks the first dispatched event since attach or clear(). Its
				    // event time becomes the time origin, and the listener gets onTouchDown only
				    // once per session.
				    if(startTime == 0)
				    {
					    startTime = event.getEventTime();
					    if(listener != null)
					    {
						    listener.onTouchDown(view, event);
					    }
				    }
				    
				    if(surfaceView != null && listener != null)
				    {
					    // A touch outside the view bounds reports onTouchUp to the listener, but
					    // the event is still recorded below.
					    if(event.getX() < 0 || event.getY() < 0 || event.getX() > surfaceView.getWidth() || event.getY() > surfaceView.getHeight())
					    {
						    listener.onTouchUp(surfaceView, event);
					    }
				    }
				    recordEvent(event);
			    }
			    // The event is never consumed here, and recording runs alongside the surface
			    // view's own handling.
			    return false;
		    }
	    });

	    surfaceView.setOnHoverListener(new View.OnHoverListener()
	    {
		    public boolean onHover(View hoverObject, MotionEvent event)
		    {
			    if(shouldDispatch(event))
			    {
				    // Hover samples are recorded only after a touch has set startTime, so hovering
				    // before the first touch leaves no points.
				    if(startTime != 0)
				    {
					    recordEvent(event);
				    }
			    }
			    return false;
		    }
	    });

	    if(!hasPenSupport)
	    {
			Toast.makeText(activity,activity.getString(SignatureStrings.penNotEnabled),Toast.LENGTH_SHORT).show();
	    }
	    
	    @SuppressWarnings("deprecation")
		Display display = activity.getWindowManager().getDefaultDisplay();
	    try
	    {
	    	// A parent that has not been laid out yet reports a size of 0, so the display size is
	    	// used instead.
	    	if(parent.getWidth() == 0 || parent.getHeight() == 0)
	    	{
	    		noteDoc = new SpenNoteDoc(activity,display.getWidth(), display.getHeight());
	    	}
	    	else
	    	{
	    		noteDoc = new SpenNoteDoc(activity,parent.getWidth(), parent.getHeight());
	    	}
	    	
	    	pageDoc = noteDoc.appendPage();
	    	pageDoc.setBackgroundColor(Color.TRANSPARENT);
	    	pageDoc.clearHistory();
	        surfaceView.setPageDoc(pageDoc, true);
	    }
	    catch (IOException e)
	    {
			Toast.makeText(activity,activity.getString(SignatureStrings.noteDocError),Toast.LENGTH_SHORT).show();
	        e.printStackTrace();
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    
		// Select pen color depending on property.
		if(properties != null && properties.getX() != 0)
		{
			setPenColor(properties.getX());
		}

		// Select pen size depending on property.
		if(properties != null && properties.getY() > 0)
		{
			setPenSize(properties.getY());
		}  
        
		return true;
	}

	@Override
	public float getMinPressure()
	{
	    return minPressure;
	}

	/**
	 * Check whether device has the hardware required to enable S Pen input
	 * @param context application context
	 * @return true if input supported by device, false otherwise
	 */
	@Override
	public boolean isSupported(Context context)
	{
		for(String prefix : modelPrefixes)
		{
			// An English locale keeps the upper-casing independent of the device language.
			if(Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith(prefix))
			{
				return true;
			}
		}

		PackageManager packageManager = context.getPackageManager();
		FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
		
		for(FeatureInfo f : features)
		{
			if("com.sec.feature.spen_usp".equalsIgnoreCase(f.name))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public float getMaxPressure() 
	{
		return maxPressure;
	}

	@Override
	public SignatureData getSignatureData()
	{
	    if(signatureData != null)
	    {
	        signatureData.setScaleY(1f);
	        signatureData.setOffsetX(0f);
	        int x = 0;
	        int y = 0;
	        int width = 0;
	        int height = 0;
	        if(surfaceView != null)
	        {
	            int[] location = new int[2];
	            surfaceView.getLocationOnScreen(location);
	            x = location[0];
	            y = location[1];
	            // width and height hold the right and bottom screen edges, not sizes. A view at
	            // (10, 200) that is 300 wide gives width 310.
	            width = x + surfaceView.getWidth();
	            height = y + surfaceView.getHeight();
	        }
	        SignArea area = new SignArea(x, y, width, height);

	        signatureData.setBounds(area);
	        signatureData.setToolType(getType());
	    }
	    return signatureData;
	}

	@Override
    public Bitmap getBitmap()
	{
	    Bitmap signatureBitmap = null;
	    try
	    {
	        if (surfaceView != null)
	        {
	            signatureBitmap = surfaceView.captureCurrentView(false);
	        }
	    }
	    catch (Exception e)
	    {
			Log.e(PenInputController.class.getSimpleName(), e.getLocalizedMessage(), e);
	    }

	    return signatureBitmap;
	}

	@Override
	public ToolType getType()
	{
		// FINGER is reported only while finger input is allowed.
		if(fingerEnabled && inputMode == MotionEvent.TOOL_TYPE_FINGER)
		{
			return ToolType.FINGER;
		}
		else if(inputMode == MotionEvent.TOOL_TYPE_STYLUS)
		{
			return ToolType.SPEN;
		}
		else if(inputMode == MotionEvent.TOOL_TYPE_MOUSE)
		{
			return ToolType.MOUSE;
		}
		else
		{
			return ToolType.UNKNOWN;
		}
	}

	/**
	 * Appends the points of the event, including its history, to the stroke buffer.
	 *
	 * @param event touch or hover event
	 */
	public synchronized void recordEvent(MotionEvent event)
	{
	    if(strokeBuffer == null)
	    {
		    strokeBuffer = new StringBuilder();
		    strokeBuffer.append("[");
		    strokeStarted = false;
	    }

	    float coordX = event.getX();
	    float coordY = event.getY();
	    float elevation = DigitalizedJson.toComplementaryDegrees(event.getAxisValue(MotionEvent.AXIS_TILT));
	    float azimuth = DigitalizedJson.toPositiveDegrees(event.getAxisValue(MotionEvent.AXIS_ORIENTATION));
	    float pressure = event.getPressure();

	    // Samples at or near zero pressure are kept out of the minimum. minPressure starts at 1.0
	    // and stays 1.0 if nothing was pressed, and maxPressure starts at 0.
	    if (pressure > 0.001)
	    {
		    minPressure = Math.min(pressure, minPressure);
	    }

	    maxPressure = Math.max(pressure, maxPressure);
	    long normalizedTime = event.getEventTime() - startTime;
	    
	    int historySize = event.getHistorySize();
	    for (int historyI = 0; historyI < historySize; historyI++)
	    {
		    float historicalX = event.getHistoricalX(historyI);
		    float historicalY = event.getHistoricalY(historyI);
		    elevation = DigitalizedJson.toComplementaryDegrees(event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, historyI));
		    azimuth = DigitalizedJson.toPositiveDegrees(event.getHistoricalAxisValue(MotionEvent.AXIS_ORIENTATION, historyI));

		    Log.d("Pencil", "elevation:" + elevation + " azimuth:" + azimuth);

		    float histPressure = event.getHistoricalPressure(historyI);
		    if (histPressure > 0.001)
		    {
			    minPressure = Math.min(histPressure, minPressure);
		    }

		    maxPressure = Math.max(histPressure, maxPressure);
		    
		    // A history sample older than startTime moves the origin back so that later normalized
		    // times are not negative.
		    if(event.getHistoricalEventTime(historyI) < startTime)
		    {
		    	startTime = event.getHistoricalEventTime(historyI);
		    }
		    
		    long histNormalizedTime = event.getHistoricalEventTime(historyI) - startTime;

	    	switch(event.getAction())
		    {
	    	case MotionEvent.ACTION_UP:
		    {
			    if(strokeStarted)
			    {
				    // This removes the trailing comma of the last point, then "],[" closes the
				    // stroke and opens the next one. strokeStarted marks that at least one point
				    // was appended since the buffer was created or the last stroke was closed.
				    strokeBuffer.setLength(strokeBuffer.length() - 1);
				    strokeBuffer.append("],[");
				    strokeStarted = false;
			    }
			    break;
		    }
	    	case MotionEvent.ACTION_MOVE:
	    	{
	    		// A history sample with the same time as the current sample is skipped because the
	    		// current sample is appended after the loop. Samples with no pressure are dropped
	    		// from move strokes.
	    		if(histNormalizedTime != normalizedTime && histPressure > 0.001)
	    		{
				    strokeBuffer.append("["+historicalX+","+historicalY+","+histPressure+","+histNormalizedTime+","+0f+","+azimuth+","+elevation+","+1+"],");
				    strokeStarted = true;
			    }
	    		break;
	    	}
		    case MotionEvent.ACTION_HOVER_MOVE:
		    {
			    if(histNormalizedTime != normalizedTime)
			    {
					strokeBuffer.append("["+historicalX+","+historicalY+","+histPressure+","+histNormalizedTime+","+0f+","+azimuth+","+elevation+","+0+"],");
				    strokeStarted = true;
			    }
			    break;
		    }
		    case MotionEvent.ACTION_HOVER_EXIT:
		    {
			    if(strokeStarted)
			    {
				    strokeBuffer.setLength(strokeBuffer.length() - 1);
				    strokeBuffer.append("],[");
				    strokeStarted = false;
			    }
			    break;
		    }
		    }
	    }
	  
	    // The current sample is handled after its batched history so that points stay in time
	    // order.
	    switch(event.getAction())
	    {
	    case MotionEvent.ACTION_UP:
	    {
		    if(strokeStarted)
		    {
			    strokeBuffer.setLength(strokeBuffer.length() - 1);
			    strokeBuffer.append("],[");
			    strokeStarted = false;
		    }
		    break;
	    }
	    case MotionEvent.ACTION_MOVE:
	    {
		    if (pressure > 0.001)
		    {
			    strokeBuffer.append("[" + coordX + "," + coordY + "," + pressure + "," + normalizedTime + "," + 0f + "," + azimuth + "," + elevation + "," + 1 + "],");
			    strokeStarted = true;
		    }
		    break;
	    }
	    case MotionEvent.ACTION_HOVER_MOVE:
	    {
		    // Hover points are kept whatever their pressure and carry 0 in the last field, while
		    // touch points carry 1.
		    strokeBuffer.append("["+coordX+","+coordY+","+pressure+","+normalizedTime+","+0f+","+azimuth+","+elevation+","+ 0 +"],");
		    strokeStarted = true;
		    break;
	    }
	    case MotionEvent.ACTION_HOVER_EXIT:
	    {
		    if(strokeStarted)
		    {
			    strokeBuffer.setLength(strokeBuffer.length() - 1);
			    strokeBuffer.append("],[");
			    strokeStarted = false;
		    }
		    break;
	    }
	    }
	}

	public void release()
	{
	    if(surfaceView != null)
	    {
	        surfaceView.close();
	        surfaceView = null;
	    }
	
	    if(noteDoc != null)
	    {
	    	try
	    	{
	    		noteDoc.close();
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
		    noteDoc = null;
	    }
    }
	
	public void setPenColor(int color)
	{
		if(surfaceView != null)
		{
			// Get current pen setting info.
			SpenSettingPenInfo penInfo = surfaceView.getPenSettingInfo();
			if(penInfo == null)
			{
				penInfo = new SpenSettingPenInfo();
			}

			// Apply chosen color & set pen info.
			penInfo.color = color;
			if(penInfo != null)
			{
				surfaceView.setPenSettingInfo(penInfo);
			}
		}
	}

	public void setPenSize(int size)
	{
		if(surfaceView != null)
		{
			// Get current pen setting info.
			SpenSettingPenInfo penInfo = surfaceView.getPenSettingInfo();
			if(penInfo == null)
			{
				penInfo = new SpenSettingPenInfo();
			}

			// Apply chosen size & set pen info.
			penInfo.size = size * density;
			if(penInfo != null)
			{
				surfaceView.setPenSettingInfo(penInfo);
			}
		}
	}

	/**
	 * Switches from finger to pen mode when a stylus touches or hovers.
	 *
	 * @param e motion event
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onToolChanged(MotionEvent e)
	{
		if((e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_HOVER_ENTER)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Handle input type change.
			if(inputMode == MotionEvent.TOOL_TYPE_FINGER
					&& e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
			{
				// clear() resets inputMode to finger when fingers are enabled, so the stylus mode
				// has to be assigned after it. Switching tools also discards every stroke drawn
				// with the finger so far.
				clear();
				inputMode = e.getToolType(0);
			}
		}
	}
}
