/*
 * Loads images into an ImageView through ImageLoader and draws an optional overlay bitmap, with an
 * optional full-size tint, on top of them. Each load takes a new id from requestCount and passes
 * loadListener as the callback. The callback applies a result only while its id still equals
 * requestCount, so a later load, a direct resource set or a cleared source makes older results be
 * dropped. Results that arrive off the main thread are posted to threadHandler, which loadImage
 * requires. onDraw paints the tint chosen by setValidated and places the overlay through
 * computeOverlayRect, using overlayPosition and overlayScaling.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import androidx.core.content.ContextCompat;
import app.billing.ImageLoader;
import app.billing.Logger;
import app.billing.SessionManager;
import app.model.ImageHolder;
import network.ResponseEvent;
import network.ResultCallback;
import app.util.UiHelper;

public class QuatschaImageView extends ImageView {

	private Object source;
	private MultimediaContentType sourceType;
	private int userId;
	private ScaleType fallbackScaleType;
	private int rotateCount;
	/**
	 * When true, onDetachedFromWindow skips the ImageView handling.
	 */
	public boolean skipDetach = false;
	/**
	 * -1 and -2 make onDraw fill the view with overlayPaint before drawing the overlay.
	 */
	protected int validated;

	protected Rect overlayRect = null;
	protected Bitmap overlayBitmap;
	private Paint overlayPaint;
    private int initialWidth;
    private int initialHeight;

    /**
     * Id of the latest load; a result carrying any other id is ignored. It is volatile because the
     * callback may read it off the main thread.
     */
    private volatile int requestCount = 0;
	private volatile int loadedRequest = 0;

    protected int overlayPosition;
    protected float overlayScaling;
	private Handler threadHandler;


	public QuatschaImageView(Context context) {
		this(context, null, null);
	}

    /**
     * Read from the max_dynamic_height attribute, -1 if absent; when positive, each loaded image
     * sets the layout height.
     */
    private int maxDynamicHeight;

    public int getOverlayPosition() {
        return overlayPosition;
    }

    public float getOverlayScaling() {
        return overlayScaling;
    }

    public void releaseListener(){
        loadListener = null;
    }
    public QuatschaImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, null);
    }



    /**
     * The overlay rect is scaled by width to the smaller of view width times overlayScaling and
     * the bitmap's own width, then placed 5 pixels from the chosen edges or centered. Example: a
     * 400 by 300 view with scaling 0.25 and a 200 px wide bitmap gives width 100; the default
     * position 1 sets none of the tested bits, so left is (400 - 100) / 2 = 150 and the rect is
     * centered vertically too.
     */
    protected Rect computeOverlayRect( Rect canvasRect)
    {
        Rect ov =UiHelper.scaleRect(canvasRect, Math.min((int) (getWidth()*overlayScaling),overlayBitmap.getWidth()),
                UiHelper.ScaleMode.BY_WIDTH);

        int left;
        int top;
        // vertical: 0x10 bottom, 0x8 top, otherwise centered
        if ((overlayPosition & 0x10) == 0x10)
            top = getHeight() - ov.height() - 5;
        else if ((overlayPosition & 0x8) == 0x8)
            top = 5;
        else
            top = (getHeight() - ov.height()) / 2;

        // horizontal: 0x2 or 0x4 right, otherwise centered
        if ((overlayPosition & 0x2) == 0x2)
            left = getWidth() - ov.width() - 5;
        else if ((overlayPosition & 0x4) != 0x4)
            left = (getWidth() - ov.width()) / 2;
        else
            left = getWidth() - ov.width() - 5;

        // The offsets are added to the scaled rect's edges to move it into view coordinates.
        ov.left+=left;
        ov.right+=left;

        ov.top+=top;
        ov.bottom+=top;
        return ov;
    }

	public QuatschaImageView(Context context, AttributeSet attrs, Handler threadhandler) {
		this(context, attrs, 0,threadhandler);
	}

    public QuatschaImageView(Context context, Handler handler) {
        this(context,null,handler);
    }
    /**
     * Leaves the fit type, handler, overlay scaling and requested size at 0 or null, so drawables
     * get FIT_CENTER and loadImage throws until setThreadHandler is called.
     */
    public QuatschaImageView(Context context,  AttributeSet attrs,int defStyle){
        super(context, attrs, defStyle);


    }
	/**
	 * Sets the defaults: crop fit, centered overlay at a quarter of the view width, and 128 by 128
	 * passed to the loader.
	 */
	public QuatschaImageView(Context context,  AttributeSet attrs,int defStyle ,Handler threadHandler) {

        super(context, attrs, defStyle);
        if (attrs != null)
	    maxDynamicHeight = attrs.getAttributeIntValue(null, "max_dynamic_height", -1);
        else
            maxDynamicHeight = -1;
		imageFitType = 1;
        this.threadHandler = threadHandler;
		this.overlayPosition = 1;
        this.overlayScaling = .25f;
        this.initialHeight = 128;
        this.initialWidth = 128;

	}

    /**
     * If decoding fails, the bitmap becomes null while the old rect stays; onDraw needs both, so
     * nothing is drawn.
     */
    public void setOverlay(int drawableResource)
    {
        overlayBitmap = BitmapFactory.decodeResource(getResources(), drawableResource);
        if (overlayBitmap!=null)
            overlayRect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());



    }

 	/**
 	 * setValidated(1) runs first so an earlier tint does not linger. New items get tint -1,
 	 * rejected items get -2, visible items get only the play overlay, and anything else has the
 	 * overlay cleared.
 	 */
 	public void setOverlay(MediaItem item)
    {
        setValidated(1);
        if (item.isNew()) {
            setOverlay(R.drawable.fake_check_verify);
            setValidated(-1);
        }
        else if (item.isRejected()) {
            setOverlay(R.drawable.fake_check_denied);
            setValidated(-2);
        }
        else if (item.isVisible())
            setOverlay(R.drawable.play_overlay);
        else
            setOverlay((Bitmap)null);

    }

	/**
	 * The rect spans the whole bitmap and serves as the source rect in onDraw.
	 */
	public void setOverlay(Bitmap overlay) {
		if (overlay!=null)
		this.overlayRect = new Rect(0,0,overlay.getWidth(),overlay.getHeight());
		else
		this.overlayRect = null;
		this.overlayBitmap = overlay;
	}

    public void setOverlayPosition(int overlayPosition) {
        this.overlayPosition = overlayPosition;
    }

    public void setOverlayScaling(float overlayScaling) {
        this.overlayScaling = overlayScaling;
    }

    @Override
	protected void onDetachedFromWindow() {
		if (!skipDetach)
			super.onDetachedFromWindow();
	}
	public void setAgeRating(int ageRating) {
		this.ageRating = ageRating;
	}

	/**
	 * The scale type is reset before every drawable: setOScaleType's value wins; otherwise fit
	 * type 1 crops and any other value fits.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
        if (fallbackScaleType != null)
            setScaleType(fallbackScaleType);
        else {
        if (imageFitType == 1)
            setScaleType(ScaleType.CENTER_CROP);
        else
            setScaleType(ScaleType.FIT_CENTER);
         }

		super.setImageDrawable(drawable);
	}

	public void setImageFitType(int imageFitType) {
		this.imageFitType = imageFitType;
	}

    public void setInitialHeight(int initialHeight) {
        this.initialHeight = initialHeight;
    }

    public void setInitialWidth(int initialWidth) {
        this.initialWidth = initialWidth;
    }

    public void setOScaleType(ScaleType type) {
		fallbackScaleType = type;
	}

	/**
	 * Bumping requestCount discards any pending load result; loadedRequest marks this request as
	 * settled.
	 */
	public void setQuatschaImageResource(int value) {
		requestCount++;
		loadedRequest = requestCount;
		setImageResource(value);
	}

	public void setRotateCount(int rotateCount) {
		this.rotateCount = rotateCount;

	}

	public void setThreadHandler(Handler threadHandler) {
		this.threadHandler = threadHandler;

	}

	/**
	 * Only -1 and -2 give the new Paint a color, and only those values draw it.
	 */
	public void setValidated(int validated) {
		this.validated = validated;
        overlayPaint = new Paint();
        if (validated == -1)
            overlayPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.lightgrey_transparent));
        else if (validated == -2)
            overlayPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.red_rejected));


	}

	public void load(Object source,MultimediaContentType sourceType,
			int userId) {
		
		loadImage(source, sourceType, userId, false);
		
		

		
	}

	/**
	 * Stores the source so onDraw can reload it. A String or any Integer other than -1 starts a
	 * cached load; anything else clears the image and bumps requestCount to discard pending
	 * results. A nonzero flags[0] is used as the blur mode unchanged, and its bit 4 adds the crown
	 * overlay. Without flags, blur mode 2 applies only when every session condition below holds
	 * and userId differs from the session user's.
	 */
	@SuppressWarnings("deprecation")
	public void loadImage(Object source,MultimediaContentType sourceType,
			int userId,boolean isnd, int...flags) {
		this.source=source;
		this.sourceType=sourceType;
		this.userId =userId;
		if (threadHandler==null)
			throw new NullPointerException("You must set ThreadHandler first");
		if (source instanceof String || (source instanceof Integer && (Integer)source !=-1)) {


            int sourceInt = (source instanceof Integer)?(Integer)source:0;
            String sourceString = (source instanceof String )?(String)source:null;

			int blurMode = 0;
            if (flags.length>0 && flags[0] != 0) {
                blurMode = flags[0];
                if ((flags[0] & 4) != 0)
                    setOverlay(R.drawable.ic_crown_trans);
            }
            else
			{
				boolean useBlur = false;
				if (!isnd && ((ageRating == 2  || ageRating ==0 )&& SessionManager.getInstance().isSpecialServer()) && SessionManager.getInstance().getUser()!=null && SessionManager.getInstance().getUser().getStatusMask()==131072  && SessionManager.getInstance().getUser()!=null && SessionManager.getInstance().getUser().getUserId() !=userId) {
					useBlur = true;
				}
				blurMode = useBlur?2:0;



			}

            // ++requestCount reserves this load's id and makes it the only one whose result will
            // be applied.
            ImageLoader.loadImageCached(sourceInt,loadListener,++requestCount,sourceType,imageFitType,
                    initialWidth, initialHeight, userId, sourceString, rotateCount,blurMode, SessionManager.getInstance().getServerKind());        }
        else {
            setImageBitmap(null);
			requestCount += 1;
			loadedRequest = requestCount;
        }
	}


	ResultCallback loadListener = new ResultCallback() {
		
		@Override
		public void onResult(ResponseEvent response) {
			// The response state carries the id that loadImage passed to the loader.
			final int requestId = (Integer) response.getState();
			if (requestId==requestCount)
			{

				
				if (Looper.getMainLooper().getThread().getId()==Thread.currentThread().getId())
				{
					loadedRequest = requestId;
					if (response.isFailed())
					{
						// A failed live video load shows a placeholder fitted to the view.
						if (sourceType==MultimediaContentType.LiveVideo)
						{
                            setScaleType(ImageView.ScaleType.FIT_CENTER);
                            setImageResource(R.drawable.videorender);
						}
						else
						setImageBitmap(null);
					}
					else

					{
					BitmapDrawable drawable = ((ImageHolder)response.getData()).getDrawable();
						setImageDrawable(drawable);
						// Example: a 240 px tall bitmap with 8 px top and bottom padding sets the
						// height to 256.
						if (maxDynamicHeight>0)
						{
							ViewGroup.LayoutParams layoutParams = getLayoutParams();
							if (layoutParams!=null) {
								layoutParams.height = drawable.getBitmap().getHeight()+getPaddingBottom()+getPaddingTop();
								setLayoutParams(layoutParams);
							}
						}
					}
				}
				else
				{
					if (threadHandler==null)
						return;
					threadHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Checked again because a newer load may have started before this
							// runnable ran.
							if (requestId != requestCount)
								return;
							loadedRequest = requestId;
							 if (response.isFailed())
								{
                                 if (sourceType==MultimediaContentType.LiveVideo)
                                 {
                                     setScaleType(ImageView.ScaleType.FIT_CENTER);
                                     setImageResource(R.drawable.videorender);
                                 }
                                 else
								setImageBitmap(null);
								}
			                 else

								{
								BitmapDrawable drawable = ((ImageHolder)
									response.getData()).getDrawable();
								setImageDrawable(drawable);
								if (maxDynamicHeight>0)
									{
									ViewGroup.LayoutParams layoutParams = getLayoutParams();
										if (layoutParams!=null && drawable!=null) {
											layoutParams.height = drawable.getBitmap().getHeight()+getPaddingBottom()+getPaddingTop();
											setLayoutParams(layoutParams);
										}
									}
								}
						}
					});
				}
				
			
			}
			
			
		}
	};
	/**
	 * 1 selects CENTER_CROP in setImageDrawable; any other value selects FIT_CENTER.
	 */
	private int imageFitType;
	/**
	 * Ratings 0 and 2 qualify for the blur check in loadImage.
	 */
	private int ageRating=0;

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		
		try {
			super.onDraw(canvas);
            if (overlayBitmap!=null && overlayRect!=null)
            {
                if (this.validated == -1)
                    canvas.drawRect(0,0,getWidth(),getHeight(),overlayPaint);
                else if (this.validated == -2)
                    canvas.drawRect(0,0,getWidth(),getHeight(),overlayPaint);

                canvas.drawBitmap(overlayBitmap, overlayRect,computeOverlayRect(this.overlayRect) , null);
            }
		} catch (Exception e) {
			// If drawing fails, the image is reloaded from the stored source, and a second failure
			// is only logged.
			Logger.logInfo("NO IMAGE!!!!"+getDrawingCache());
			try {
				load(source, sourceType, userId);
				
				
			} catch (Exception e2) {
				Logger.logError("ondraw", e2);
			}
			
		}
	}


}
