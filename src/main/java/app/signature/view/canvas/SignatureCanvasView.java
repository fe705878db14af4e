/*
 * Draws a signature into an offscreen bitmap and records each accepted touch and hover sample as
 * text in a JSON-shaped register of strokes. Touch events (onTouchEvent) and hover events (the
 * listener set in configure) both go to recordEvent. recordEvent filters through acceptsEvent,
 * appends the batched historical samples and then the current one, and draws pressure-scaled dots
 * and lines. onDraw only copies the bitmap to the screen. onSizeChanged creates the bitmap and
 * canvas, so drawing, onDraw and clear rely on it having run first.
 */
package app.signature.view.canvas;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.signature.DigitalizedJson;
import app.signature.TouchListener;
import app.signature.model.Coordinate;

@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
public class SignatureCanvasView extends View {

    private Canvas canvas;
    private Paint paint;
    private float lastX;
    private float lastY;
    private boolean drawingEnabled = true;
    // Holds a MotionEvent tool-type code. It is 1 (finger) while finger input is allowed, and 2
    // (stylus) once a stylus is seen or when finger input is disabled. It drives both event
    // filtering and CanvasSigner.getType.
    private int eventToolType = 1;
    private boolean fingerAllowed = true;
    private Bitmap bitmap;
    private TouchListener listener;
    // The range starts inverted (max 0, min 1) so the first sample sets both ends: one sample at
    // 0.4 gives min 0.4 and max 0.4.
    private float maxPressure = 0.0f;
    private float minPressure = 1.0f;
    // Event time of the first accepted event; zero means nothing has been recorded since
    // construction or clear.
    private long startTime = 0;
    // True while the open stroke ends with a point and its trailing comma. Closing a stroke
    // removes that comma, so the flag must be reset after each close, or a bracket would be cut
    // instead.
    private boolean hasStrokePoints = false;
    private int strokeSize = 10;
    // Null until the first accepted event. After that it holds "[" followed by point arrays
    // "[x,y,pressure,time,0.0,orientation,tilt,down],", where down is 1 for touch and 0 for hover.
    // Closed strokes are separated by "],[".
    private StringBuilder pointRegister = null;


    public SignatureCanvasView(Context context, Coordinate options) {
        super(context);
        startTime = 0;
        configure(options);
    }

    public int getEventToolType() {
        return eventToolType;
    }

    public boolean recordEvent(MotionEvent e) {
        if (!acceptsEvent(e)) {
            // Rejected events are still consumed, but nothing is recorded or drawn for them.
            return true;
        }

        // On the first event after construction or clear, times become relative to this event, and
        // the listener's onTouchUp is called once.
        if (startTime == 0) {
            startTime = e.getEventTime();
            if (listener != null) {
                listener.onTouchUp(this, e);
            }
        }


        // The listener's onTouchDown fires for any sample outside the view, such as x = -3 or y
        // beyond getHeight(); the sample is still recorded and drawn.
        if (e.getX() < 0 || e.getY() < 0 || e.getX() > getWidth() || e.getY() > getHeight()) {
            if (listener != null) {
                listener.onTouchDown(this, e);
            }
        }

        if (pointRegister == null) {
            pointRegister = new StringBuilder();
            pointRegister.append("[");
            hasStrokePoints = false;
        }

        // Relative time of the current sample, taken before the history loop. In that loop, move
        // samples whose relative time equals this value are not recorded.
        long beginEventTime = e.getEventTime() - startTime;
        int sz = e.getHistorySize();

        for (int i = 0; i < sz; i++) {
            float x = e.getHistoricalX(i);
            float y = e.getHistoricalY(i);

            float tilt = DigitalizedJson.toComplementaryDegrees(e.getHistoricalAxisValue(MotionEvent.AXIS_TILT, i));
            float ori = DigitalizedJson.toPositiveDegrees(e.getHistoricalAxisValue(MotionEvent.AXIS_ORIENTATION, i));

            float p = e.getHistoricalPressure(i);
            minPressure = Math.min(p, minPressure);
            maxPressure = Math.max(p, maxPressure);
            // A batched sample older than the first event moves startTime back, so its relative
            // time is zero rather than negative.
            if (e.getHistoricalEventTime(i) < startTime) {
                startTime = e.getHistoricalEventTime(i);
            }

            long eventTime = e.getHistoricalEventTime(i) - startTime;
            // The switch uses the action of the whole event, so every historical sample in a batch
            // is handled as that same action.
            switch (e.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (hasStrokePoints) {
                        // Closing a stroke drops the trailing comma and appends "],[", so
                        // "[[a],[b]," becomes "[[a],[b]],[".
                        pointRegister.setLength(pointRegister.length() - 1);
                        pointRegister.append("],[");
                        hasStrokePoints = false;
                    }
                    drawFinalSegment(x, y, p);
                    invalidate();
                    break;
                case MotionEvent.ACTION_HOVER_ENTER:

                    pointRegister.append("[" + x + "," + y + "," + p + "," + eventTime + "," + 0.0f + "," + ori + ","
                            + tilt + ",0],");
                    hasStrokePoints = true;
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    if (hasStrokePoints) {
                        pointRegister.setLength(pointRegister.length() - 1);
                        pointRegister.append("],[");
                        hasStrokePoints = false;
                    }
                    break;
                case MotionEvent.ACTION_HOVER_MOVE:
                    if (eventTime != beginEventTime) {
                        pointRegister.append("[" + x + "," + y + "," + p + "," + eventTime + "," + 0.0f + "," + ori + ","
                                + tilt + ",0],");
                        hasStrokePoints = true;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    pointRegister.append("[" + x + "," + y + "," + p + "," + eventTime + "," + 0.0f + "," + ori + ","
                            + tilt + ",1],");
                    hasStrokePoints = true;
                    // drawDot also sets lastX and lastY, which the following drawSegmentTo calls
                    // draw from.
                    drawDot(x, y, p);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (eventTime != beginEventTime) {
                        pointRegister.append("[" + x + "," + y + "," + p + "," + eventTime + "," + 0.0f + "," + ori + ","
                                + tilt + ",1],");
                        hasStrokePoints = true;
                    }
                    drawSegmentTo(x, y, p);
                    invalidate();
                    break;
            }
        }

        //Actual motion event
        float x = e.getX();
        float y = e.getY();
        float tilt = e.getAxisValue(MotionEvent.AXIS_TILT);
        float ori = e.getAxisValue(MotionEvent.AXIS_ORIENTATION);
        tilt = DigitalizedJson.toComplementaryDegrees(tilt);
        ori = DigitalizedJson.toPositiveDegrees(ori);
        float p = e.getPressure();
        minPressure = Math.min(p, minPressure);
        maxPressure = Math.max(p, maxPressure);

        // Unlike historical samples, the current sample of a move is always recorded, stamped with
        // beginEventTime.
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                if (hasStrokePoints) {
                    pointRegister.setLength(pointRegister.length() - 1);
                    pointRegister.append("],[");
                    hasStrokePoints = false;
                }
                drawFinalSegment(x, y, p);
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                pointRegister.append("[" + x + "," + y + "," + p + "," + beginEventTime + "," + 0.0f + "," + ori + ","
                        + tilt + ",1],");
                hasStrokePoints = true;
                drawDot(x, y, p);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                pointRegister.append("[" + x + "," + y + "," + p + "," + beginEventTime + "," + 0.0f + "," + ori + ","
                        + tilt + ",1],");
                hasStrokePoints = true;
                drawSegmentTo(x, y, p);
                invalidate();
                break;
            case MotionEvent.ACTION_HOVER_ENTER:

                pointRegister.append("[" + x + "," + y + "," + p + "," + beginEventTime + "," + 0.0f + "," + ori + ","
                        + tilt + ",0],");
                hasStrokePoints = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                if (hasStrokePoints) {
                    pointRegister.setLength(pointRegister.length() - 1);
                    pointRegister.append("],[");
                    hasStrokePoints = false;
                }
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                pointRegister.append("[" + x + "," + y + "," + p + "," + beginEventTime + "," + 0.0f + "," + ori + ","
                        + tilt + ",0],");
                hasStrokePoints = true;
                break;
        }
        return true;
    }

    public void clear() {
        startTime = 0;
        pointRegister = null;
        maxPressure = 0.0f;
        minPressure = 1.0f;
        // Needs the bitmap from onSizeChanged.
        bitmap.eraseColor(0);
        // Resetting to finger lets the next stylus touch trigger the switch in updateToolType
        // again; with finger input disabled, the view stays stylus-only.
        if (fingerAllowed) {
            eventToolType = 1;
        } else {
            eventToolType = 2;
        }
        invalidate();
    }

    public int getColor() {
        return paint != null ? paint.getColor() : 0;
    }

    // ----------------------------------------
    // Getters & setters

    public float getMaxPressure() {
        return maxPressure;
    }

    public float getMinPressure() {
        return minPressure;
    }

    public StringBuilder getPointRegister() {
        return pointRegister;
    }

    public float getStrokeWidth() {
        return paint != null ? paint.getStrokeWidth() : 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void updateToolType(MotionEvent e) {
        if ((e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_HOVER_ENTER)) {
            // On a new stroke or hover entry, the first stylus seen while in finger mode erases
            // everything drawn and recorded so far and switches to stylus mode. acceptsEvent then
            // rejects finger events until the next clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && eventToolType == MotionEvent.TOOL_TYPE_FINGER && e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {

                clear();

                // The code is set after clear because clear resets it to finger when finger input
                // is allowed.
                this.eventToolType = e.getToolType(0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize replaces the bitmap with an empty one, so drawn strokes are not carried over,
        // while the point register is kept.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return recordEvent(event);
    }

    public void setCanvasListener(TouchListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        this.drawingEnabled = drawingEnabled;
    }

    public void setPointRegister(StringBuilder pointRegister) {
        this.pointRegister = pointRegister;
    }

    public void setStrokeWidth(float strokeWidth) {
        // strokeSize keeps the truncated dp value for pressureToWidth. Every later draw overwrites
        // the paint width from pressure, so the width set here lasts only until the next sample.
        strokeSize = (int) strokeWidth;
        paint.setStrokeWidth(dpToPx(strokeWidth));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void drawDot(float x, float y, float p) {
        paint.setStrokeWidth(dpToPx(pressureToWidth(p)));
        canvas.drawPoint(x, y, paint);
        lastX = x;
        lastY = y;
    }

    // lastX and lastY stay unchanged here; the next stroke's ACTION_DOWN resets them through
    // drawDot.
    private void drawFinalSegment(float x, float y, float p) {
        paint.setStrokeWidth(dpToPx(pressureToWidth(p)));
        canvas.drawLine(lastX, lastY, x, y, paint);
    }

    private void drawSegmentTo(float x, float y, float p) {
        paint.setStrokeWidth(dpToPx(pressureToWidth(p)));
        canvas.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
    }

    private void configure(Coordinate options) {
        // An x value of zero in options means black. A y value of zero or less keeps the default
        // stroke size of 10. A disabled options makes the view stylus-only from the start.
        int color = options != null && options.getX() != 0 ? options.getX() : Color.BLACK;
        strokeSize = options != null && options.getY() > 0 ? options.getY() : strokeSize;

        if (options != null && !options.isEnabled()) {
            fingerAllowed = false;
            eventToolType = 2;
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx(strokeSize));

        // Routes hover events into recordEvent, so hover samples are registered alongside touch
        // samples.
        this.setOnHoverListener(new OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return recordEvent(event);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean acceptsEvent(MotionEvent e) {
        boolean accepts = true;
        // updateToolType runs before the filter, so a stylus down-event in finger mode switches
        // modes first and is then accepted.
        updateToolType(e);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (eventToolType == MotionEvent.TOOL_TYPE_STYLUS
                    && e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                accepts = false;
            }
        }
        return accepts && drawingEnabled;
    }

    private float pressureToWidth(float pressure) {
        // The arithmetic is integer. With strokeSize 10, 2*10/3 is 6 and 10/3 is 3, so the width
        // is 6p + 3 dp: 3 at pressure 0, 6 at 0.5 and 9 at 1.
        return (2 * strokeSize / 3) * pressure + (strokeSize / 3);
    }
}
