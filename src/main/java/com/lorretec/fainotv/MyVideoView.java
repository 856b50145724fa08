/*
 * VideoView whose measured size can be pinned to a display size computed from the video's aspect
 * ratio. setSizeType computes that size and resizes the surface, and onMeasure then reports it.
 * Until such a size is set, onMeasure falls back to default sizing from the values given to
 * setVideoSize.
 */
package com.lorretec.fainotv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {
    static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT = 1;
    private static final int SURFACE_FILL = 2;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mSizeType=SURFACE_BEST_FIT;
    int heightMeasureSpec1;
    int widthMeasureSpec1;
    int mWidth;
    int mHeight;
    public MyVideoView(Context context) {

        super(context);


    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);



    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;

    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once mWidth and mHeight are non-zero, they are reported unchanged on every measure pass.
        if (mWidth==0 && mHeight==0) {
            mWidth = getDefaultSize(mVideoWidth, widthMeasureSpec);
            mHeight = getDefaultSize(mVideoHeight, heightMeasureSpec);
        }
        setMeasuredDimension(mWidth, mHeight);
    }
    public void setSizeType(int SizeType,int mVideoWidth,int mVideoHeight,int width,int height) {

        mSizeType=SizeType;
        // A zero video dimension would divide by zero below, so 1920x1080 is assumed instead.
        if (mVideoHeight==0||mVideoWidth==0){
			mVideoHeight=1080;
			mVideoWidth=1920;
		}
        mWidth=width;
        mHeight=height;
        if(mSizeType==SURFACE_BEST_FIT)
        {
            // Width follows the given height at the video's aspect ratio, with integer truncation:
            // height 720 with a 640x480 video gives 720*640/480 = 960.
            mWidth = mHeight * mVideoWidth / mVideoHeight;
        }
        else if(mSizeType ==SURFACE_FIT)
        {
            // keep the display size as given
        }
        else if(mSizeType ==SURFACE_FILL)
        {
           mHeight = mWidth * mVideoHeight / mVideoWidth;
        }


        getHolder().setFixedSize(mWidth, mHeight);
        forceLayout();
        invalidate();

    }
}
