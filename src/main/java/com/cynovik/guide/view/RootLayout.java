/*
 * Arranges three child views, a title bar, a main content pane and a right panel, in one of two
 * orientations and draws divider lines between them. The constructor reads the orientation and the
 * divider colour, onFinishInflate finds the children by id, and onMeasure, onLayout and
 * dispatchDraw all rely on those three references being set. In horizontal mode the title bar
 * spans the top and the area below is split one third for main content and two thirds for the
 * right panel. In vertical mode the three are stacked top to bottom: title bar, right panel, then
 * main content.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.cynovik.guide.R;

public class RootLayout extends ViewGroup{
	
	public RootLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Index 0 is the first attribute of the RootLayout styleable; when it is absent the layout
		// defaults to HORIZONTAL.
		TypedArray a = getResources().obtainAttributes(attrs, R.styleable.RootLayout);
		mOrientation = a.getInt(0, HORIZONTAL);
		a.recycle();
		
        TypedValue typedValue = new TypedValue();

        (context.getTheme()).resolveAttribute(R.attr.root_layout_split_color, typedValue, true);

		mPaint = new Paint();
		mPaint.setStrokeWidth(1);
		// A resolved colour resource id is turned into a colour, otherwise the attribute held a
		// literal colour in data.
		mPaint.setColor(typedValue.resourceId!=0?getResources().getColor(typedValue.resourceId):typedValue.data);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Every measure, layout and draw pass dereferences these three fields, so the inflated
		// layout must contain all three ids.
		this.mTitleBar = this.findViewById(R.id.titlebar);
		this.mRightPanel = this.findViewById(R.id.right_panel);
		this.mMainContent = this.findViewById(R.id.main_content);
	}
	
	private View mTitleBar;
	private View mRightPanel;
	private View mMainContent;
	
    public static final int HORIZONTAL = 0;
    
    public static final int VERTICAL = 1;
    
    private Paint mPaint;
    
    private int mOrientation;
    
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newHeightMeasureSpec;
		
		// Lets the title bar, and the panels when the height is unbounded, take whatever height
		// they want.
		int sizeSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		if (mOrientation == HORIZONTAL) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize;

			switch (widthMode) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				widthSize = MeasureSpec.getSize(widthMeasureSpec);
				break;

			case MeasureSpec.UNSPECIFIED:
				// An unbounded width cannot be split into thirds, so the layout collapses to zero
				// size without measuring any child.
				setMeasuredDimension(0, 0);
				return;

			default:
				return;
			}

			// Integer division can drop a pixel: a width of 1000 gives 333 and 666.
			int leftWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize/3, MeasureSpec.EXACTLY);
			int rightWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize*2/3, MeasureSpec.EXACTLY);

			mTitleBar.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), sizeSpec);
			
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			if (heightMode != MeasureSpec.UNSPECIFIED) {
				int height = MeasureSpec.getSize(heightMeasureSpec);
				
				// The panels share the height left under the title bar and keep the parent's mode,
				// for example 800 minus a 100 bar gives 700.
				newHeightMeasureSpec = MeasureSpec.makeMeasureSpec((height - mTitleBar.getMeasuredHeight()), heightMode);
				
				mMainContent.measure(leftWidthMeasureSpec, newHeightMeasureSpec);
				mRightPanel.measure(rightWidthMeasureSpec, newHeightMeasureSpec);
				
			} else {
				
				mMainContent.measure(leftWidthMeasureSpec, sizeSpec);
				mRightPanel.measure(rightWidthMeasureSpec, sizeSpec);
			}
			
			setMeasuredDimension(widthSize, mTitleBar.getMeasuredHeight()+Math.max(mMainContent.getMeasuredHeight(), mRightPanel.getMeasuredHeight()));
			
		} else {
			mTitleBar.measure(widthMeasureSpec, sizeSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			if (heightMode != MeasureSpec.UNSPECIFIED) {
				// The right panel is measured first, capped at the remaining height, and main
				// content gets what it leaves: 800 minus a 100 bar minus a 200 panel gives 500.
				newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height-mTitleBar.getMeasuredHeight(), MeasureSpec.AT_MOST);
				mRightPanel.measure(widthMeasureSpec, newHeightMeasureSpec);
				
				newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height-mTitleBar.getMeasuredHeight()-mRightPanel.getMeasuredHeight(), heightMode);
				mMainContent.measure(widthMeasureSpec, newHeightMeasureSpec);
				
			} else {
				mRightPanel.measure(widthMeasureSpec, sizeSpec);
				mMainContent.measure(widthMeasureSpec, sizeSpec);
			}
			setMeasuredDimension(
					Math.max(mTitleBar.getMeasuredWidth(), Math.max(mMainContent.getMeasuredWidth(), mRightPanel.getMeasuredWidth())),
					mTitleBar.getMeasuredHeight()+mMainContent.getMeasuredHeight()+mRightPanel.getMeasuredHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int barHeight = this.mTitleBar.getMeasuredHeight();
		if (mOrientation == HORIZONTAL) {
			mTitleBar.layout(0, 0, r-l, barHeight);
			// Uses the same one-third split as onMeasure, with both panels stretched to the bottom
			// edge.
			mMainContent.layout(0, barHeight, (r-l)/3, b-t);
			mRightPanel.layout((r-l)/3, barHeight, r-l, b-t);
			
		} else {
			mTitleBar.layout(0, 0, r-l,  barHeight);
			int rightStartingPosition = barHeight;
			int rightEndingPosition = rightStartingPosition + mRightPanel.getMeasuredHeight();
			mRightPanel.layout(0, rightStartingPosition, r-l, rightEndingPosition);
			mMainContent.layout(0, rightEndingPosition, r-l, b-t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The lines are drawn after the children so they appear on top of them.
		super.dispatchDraw(canvas);

		if (mOrientation == HORIZONTAL) {
			// A vertical divider at the right edge of main content, plus a line along the bottom
			// of the title bar.
			canvas.drawLine(mMainContent.getWidth(), 0, mMainContent.getWidth(), getHeight(), mPaint);
			canvas.drawLine(0, mTitleBar.getHeight()-1, mTitleBar.getWidth(), mTitleBar.getHeight(), mPaint);
		}
	}
	
	
}
