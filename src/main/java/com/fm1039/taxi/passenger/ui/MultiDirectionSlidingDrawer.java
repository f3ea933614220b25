/*
 * Makes a two-child container whose handle toggles the content between GONE and VISIBLE and then
 * calls the matching listener. The layout attributes are read once in the constructor into final
 * fields. onFinishInflate must run before the first measure, because it finds both children by id,
 * and onMeasure and onLayout use them without a null check. The content's visibility is the only
 * state that measuring and layout read. onMeasure gives the content what is left after the handle
 * and offsets, and onLayout places both children according to mDirection.
 */
package com.fm1039.taxi.passenger.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fm1039.taxi.passenger.R;

/**
 * 描述:可从四个方向打开的抽屉. 由手柄(handle)和内容(content)两个子控件组成, 点击手柄打开或关闭,
 * 关闭时内容不显示(GONE), 打开时显示在手柄的打开方向一侧, 并通知监听者.
 * <p>
 * 布局属性(R.styleable.MultiDirectionSlidingDrawer):
 * <ul>
 * <li>direction: rightToLeft(0) 手柄在右, 内容在其左侧; bottomToTop(1) 手柄在下, 内容在其上方;
 * leftToRight(2) 手柄在左, 内容在其右侧; topToBottom(3) 手柄在上, 内容在其下方. 默认bottomToTop.</li>
 * <li>handle, content: 两个子控件的id.</li>
 * <li>topOffset, bottomOffset: 滑动方向上两端留出的距离, 竖直方向为上端、下端, 水平方向为左端、右端.</li>
 * <li>allowSingleTap, animateOnClick: 可以写在布局里, 但没有拖动和动画, 点击手柄总是直接打开或关闭, 所以不起作用.</li>
 * </ul>
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	/** direction 属性的取值, 与 attrs.xml 里的 enum 相同 */
	private static final int DIRECTION_RIGHT_TO_LEFT = 0;
	private static final int DIRECTION_BOTTOM_TO_TOP = 1;
	private static final int DIRECTION_LEFT_TO_RIGHT = 2;
	private static final int DIRECTION_TOP_TO_BOTTOM = 3;

	/**
	 * A value outside 0..3 leaves mVertical false and falls into the default branch of onLayout,
	 * so it behaves like right-to-left.
	 */
	private final int mDirection;
	/**
	 * Decides which axis onMeasure takes the offsets and handle size from. The cross axis is only
	 * compared and centred.
	 */
	private final boolean mVertical;
	private final int mHandleId;
	private final int mContentId;
	/**
	 * On the horizontal axis this is the left end: only left-to-right places the handle with it,
	 * while both offsets are subtracted in onMeasure.
	 */
	private final int mTopOffset;
	private final int mBottomOffset;

	/**
	 * Null until onFinishInflate finds the child by id.
	 */
	private View mHandle;
	private View mContent;
	/** 是否打开 */
	private boolean mExpanded;

	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;

	/**
	 * 抽屉打开时回调
	 */
	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	/**
	 * 抽屉关闭时回调
	 */
	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The values must all be read before recycle(), because the TypedArray goes back to a
		// shared pool.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer, defStyle, 0);
		mDirection = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, DIRECTION_BOTTOM_TO_TOP);
		mHandleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		mContentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		mTopOffset = a.getDimensionPixelSize(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0);
		mBottomOffset = a.getDimensionPixelSize(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0);
		a.recycle();
		mVertical = mDirection == DIRECTION_BOTTOM_TO_TOP || mDirection == DIRECTION_TOP_TO_BOTTOM;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		// 点击手柄: 关着就打开, 开着就关闭
		mHandle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mExpanded) {
					close();
				} else {
					open();
				}
			}
		});
		// 初始为关闭状态
		mContent.setVisibility(View.GONE);
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
		mOnDrawerOpenListener = onDrawerOpenListener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
		mOnDrawerCloseListener = onDrawerCloseListener;
	}

	/**
	 * 手柄控件
	 */
	public View getHandle() {
		return mHandle;
	}

	/**
	 * Nothing here checks mExpanded; only the handle's click decides whether open or close runs,
	 * so each listener fires once per click.
	 */
	private void open() {
		mExpanded = true;
		// GONE与VISIBLE之间切换会重新布局
		mContent.setVisibility(View.VISIBLE);
		if (mOnDrawerOpenListener != null) {
			mOnDrawerOpenListener.onDrawerOpened();
		}
	}

	private void close() {
		mExpanded = false;
		mContent.setVisibility(View.GONE);
		if (mOnDrawerCloseListener != null) {
			mOnDrawerCloseListener.onDrawerClosed();
		}
	}

	/**
	 * 手柄按自己的布局参数测量; 内容用滑动方向上除去两端留白和手柄后剩下的空间测量(关闭时不测量).
	 * 抽屉自己: 宽高固定时取给定值, wrap_content时为手柄加内容(关闭时只有手柄)再加两端留白.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Padding is passed as 0, so the drawer's own padding is never taken out of the children's
		// space.
		LayoutParams handleParams = mHandle.getLayoutParams();
		mHandle.measure(getChildMeasureSpec(widthMeasureSpec, 0, handleParams.width),
				getChildMeasureSpec(heightMeasureSpec, 0, handleParams.height));
		int handleWidth = mHandle.getMeasuredWidth();
		int handleHeight = mHandle.getMeasuredHeight();

		int contentWidth = 0;
		int contentHeight = 0;
		if (mContent.getVisibility() != View.GONE) {
			LayoutParams contentParams = mContent.getLayoutParams();
			if (mVertical) {
				// Example: height 800, offsets 20 and 30, handle 50 gives 700 for the content.
				// max(0, …) keeps the spec size from going negative when the offsets and handle
				// exceed the height. The parent's mode is kept, so match_parent under EXACTLY
				// fills exactly that leftover.
				int available = Math.max(0, heightSize - mTopOffset - mBottomOffset - handleHeight);
				mContent.measure(getChildMeasureSpec(widthMeasureSpec, 0, contentParams.width),
						getChildMeasureSpec(MeasureSpec.makeMeasureSpec(available, heightMode), 0, contentParams.height));
			} else {
				// The same leftover rule as the vertical branch, on the width: mTopOffset and
				// mBottomOffset act as the left and right ends.
				int available = Math.max(0, widthSize - mTopOffset - mBottomOffset - handleWidth);
				mContent.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(available, widthMode), 0, contentParams.width),
						getChildMeasureSpec(heightMeasureSpec, 0, contentParams.height));
			}
			contentWidth = mContent.getMeasuredWidth();
			contentHeight = mContent.getMeasuredHeight();
		}

		int width;
		int height;
		if (mVertical) {
			width = Math.max(handleWidth, contentWidth);
			// Example: closed and vertical, contentHeight stays 0, so the desired height is 20 +
			// 50 + 0 + 30 = 100.
			height = mTopOffset + handleHeight + contentHeight + mBottomOffset;
		} else {
			width = mTopOffset + handleWidth + contentWidth + mBottomOffset;
			height = Math.max(handleHeight, contentHeight);
		}
		// resolveSize returns the spec size under EXACTLY, the smaller of the two under AT_MOST,
		// and the desired size under UNSPECIFIED.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * 手柄靠在打开方向的起始一端(留出该端的offset), 内容紧挨手柄放在打开方向一侧; 另一方向上居中.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int handleWidth = mHandle.getMeasuredWidth();
		int handleHeight = mHandle.getMeasuredHeight();
		// When the content is GONE these sizes are whatever the last measure left; they are only
		// used if the content is laid out below.
		int contentWidth = mContent.getMeasuredWidth();
		int contentHeight = mContent.getMeasuredHeight();

		int handleLeft;
		int handleTop;
		int contentLeft;
		int contentTop;
		switch (mDirection) {
		case DIRECTION_TOP_TO_BOTTOM:
			// Centres on the cross axis; for example width 360 and handle 100 gives a left of 130.
			handleLeft = (width - handleWidth) / 2;
			handleTop = mTopOffset;
			contentLeft = (width - contentWidth) / 2;
			contentTop = handleTop + handleHeight;
			break;
		case DIRECTION_BOTTOM_TO_TOP:
			handleLeft = (width - handleWidth) / 2;
			// Example: height 800, bottom offset 30, handle 50 gives a handleTop of 720. Content
			// 300 high then gets a contentTop of 420, directly above the handle.
			handleTop = height - mBottomOffset - handleHeight;
			contentLeft = (width - contentWidth) / 2;
			contentTop = handleTop - contentHeight;
			break;
		case DIRECTION_LEFT_TO_RIGHT:
			handleLeft = mTopOffset;
			handleTop = (height - handleHeight) / 2;
			contentLeft = handleLeft + handleWidth;
			contentTop = (height - contentHeight) / 2;
			break;
		default: // DIRECTION_RIGHT_TO_LEFT
			handleLeft = width - mBottomOffset - handleWidth;
			handleTop = (height - handleHeight) / 2;
			contentLeft = handleLeft - contentWidth;
			contentTop = (height - contentHeight) / 2;
			break;
		}
		mHandle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
		// A GONE content is neither laid out nor drawn, so only the handle gets a frame while the
		// drawer is closed.
		if (mContent.getVisibility() != View.GONE) {
			mContent.layout(contentLeft, contentTop, contentLeft + contentWidth, contentTop + contentHeight);
		}
	}
}
