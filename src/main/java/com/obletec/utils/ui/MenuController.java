/*
 * Slides a content view and a menu view side by side to show or hide the menu, triggered by a
 * button or a horizontal fling on either view. showMenu runs a 300 ms translate animation on each
 * view and ignores further calls while they run. When both end, onSizeChanged lays the views out
 * at their final positions; it also runs on every global layout of the root. The menu sits right
 * of the content unless setLeftMenu(true). initMenu must run first, as it sets the views the other
 * methods use. _menuIsShown and _menuIsMoving are read and changed under synchronized(this).
 */
package com.obletec.utils.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.obletec.utils.App;

public class MenuController {
	
	class MenuGestureDetector extends GestureDetector.SimpleOnGestureListener {
		  
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true keeps the detector receiving the gesture so onFling can fire.
			return true;
		}
	   
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			try 
			{
				final ViewConfiguration vc = ViewConfiguration.get(_context);
		        final int swipeMinDistance = vc.getScaledPagingTouchSlop();
		        // Thresholds come from the system's density-scaled settings; the velocity
		        // threshold is half the minimum fling velocity.
		        final int swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity() / 2;
		        
				  float dx = e2.getX() - e1.getX();
				  // A leftward fling past the slop hides the menu and a rightward one shows it,
				  // whether the menu is on the left or the right.
				  if (dx < -swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity)
				  {
					  if (isMenuShown())
					  {
						  showMenu(false);
					  }
				  }
				  else if (dx > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity)
				  {
					  if (!isMenuShown())
					  {
						  showMenu(true);
					  }
				  }  
			} catch (Exception e) {
			}
			return false;
		}	   
	}

	private View _menuView;
	private View _contentView;
	private Button _menuButton;
	private Context _context;
	private boolean _menuIsShown;
	private boolean _menuIsMoving;
	/**
	 * Width in pixels of content left visible while the menu is shown.
	 */
	private int _menuOffset;
	private boolean _leftMenu;
	private GestureDetector _contentGestureDetector;
	private GestureDetector _menuGestureDetector;
	
	public MenuController(Context context) 
	{
		_context = context;
	}
	
	public void setLeftMenu(boolean leftMenu) { _leftMenu = leftMenu; }
	
    /**
     * Counts the two animations still running; reaching 0 ends the move.
     */
    private int _menuAnimationCount;
    
    private void onStartMenuAnimation() {
    	// Runs before the moving flag is set, so both views are first laid out at their resting
    	// positions.
    	onSizeChanged();
    	_menuAnimationCount = 2;
    	_menuIsMoving = true;
    }
    
    private void onStopMenuAnimation() {
    	synchronized(this) {
    		_contentView.clearAnimation();
    		_menuView.clearAnimation();
    		_menuIsMoving = false;
    	}
    	// Runs after the flag is cleared, laying views out where the cleared animations left them,
    	// using the new _menuIsShown.
    	onSizeChanged();
    }

    class MenuAnimationListener implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			synchronized(this) {
				_menuAnimationCount--;
			}
			if (_menuAnimationCount <= 0) {
				onStopMenuAnimation();
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

    }
	
	public boolean isMenuShown()
	{
		synchronized(this) {
			return _menuIsShown;
		}
	}

	public boolean isMenuMoving()
	{
		synchronized(this) {
			return _menuIsMoving;
		}
	}

    public void showMenu(boolean showIt) {
        if (!isMenuMoving()) {
            synchronized(this)
            {
				if (_menuIsShown != showIt) {
                    onStartMenuAnimation();
                    // The state flips at the start, so the final layout in onStopMenuAnimation
                    // uses the new state.
                    _menuIsShown = showIt;

					int w = _contentView.getMeasuredWidth();
					// Example: width 1080 px and density 3 give _menuOffset 180 and menuOffset
					// 900, so showing a right menu moves both views by -900, leaving 180 px of
					// content visible.
					int menuOffset = w - _menuOffset;
					int contentDX = _menuIsShown ? -menuOffset : menuOffset;
					int menuDX = _menuIsShown ? -menuOffset : menuOffset;
					int menuDY = 0;
					if (_leftMenu) {
						contentDX = _menuIsShown ?  menuOffset : -menuOffset;
						menuDX = _menuIsShown ?  menuOffset : -menuOffset;
					}

                    float factor = 1f;

                    Animation contentAnimation = new TranslateAnimation(0, contentDX, 0 , 0);
                    contentAnimation.setDuration(300);
                    // fillAfter keeps the moved image until onStopMenuAnimation clears it and sets
                    // the real layout.
                    contentAnimation.setFillAfter(true);
                    contentAnimation.setAnimationListener(new MenuAnimationListener());
                    contentAnimation.setStartOffset(0);
                    contentAnimation.setInterpolator(new AccelerateInterpolator(factor));
                    _contentView.startAnimation(contentAnimation);
                    _contentView.invalidate();

                    Animation menuAnimation = new TranslateAnimation(0, menuDX, 0, menuDY);
                    menuAnimation.setDuration(300);
                    menuAnimation.setFillAfter(true);
                    menuAnimation.setAnimationListener(new MenuAnimationListener());
                    menuAnimation.setStartOffset(0);
                    menuAnimation.setInterpolator(new AccelerateInterpolator(factor));
                    _menuView.startAnimation(menuAnimation);
                    _menuView.invalidate();

                }
            }
        }
	}

	public void initMenu(final View rootView, final View contentView, final View menuView, Button menuButton) 
	{
		float dens = App.getInstance().getDensity();
		// 60 dp converted to pixels with the app's density.
		_menuOffset = (int)(60f * dens);

		_menuIsShown = false;
		_menuView = menuView;
		_contentView = contentView;
		_menuButton = menuButton;
		_menuButton.setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Toggles the menu; showMenu ignores the click while an animation runs.
					showMenu(!_menuIsShown);
				}
			});

		rootView.
			getViewTreeObserver().
				addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() 
						{
							@Override
							public void onGlobalLayout() {
								// Each layout pass of the root re-applies the menu positions;
								// onSizeChanged skips this while moving.
								onSizeChanged();
							}
						}
		); 

		_menuGestureDetector = new GestureDetector(_context, new MenuGestureDetector());
		_menuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both views send touches to their own detector; the result decides whether the
				// view keeps the gesture.
				return _menuGestureDetector.onTouchEvent(event);
			}
	    });
		_contentGestureDetector = new GestureDetector(_context, new MenuGestureDetector());
		_contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return _contentGestureDetector.onTouchEvent(event);
			}
			
	    });
				
	}
	protected void onSizeChanged()
	{
		// init top layout size when resize		
		if (_contentView != null  && _menuView != null && !isMenuMoving()) {
			int w = _contentView.getMeasuredWidth();
			int h = _contentView.getMeasuredHeight();
			int menuOffset = w - _menuOffset;
			if (_leftMenu) {
				int contentDX = _menuIsShown ? menuOffset : 0;
				int menuDX = _menuIsShown ? 0 : 0;
				// The left menu is menuOffset wide, ending at the content's left edge: shown, it
				// spans 0 to menuOffset; hidden, it sits off-screen to the left.
				_contentView.layout(contentDX, 0, contentDX + w, h);
				_menuView.layout(-menuOffset + contentDX, menuDX, contentDX, h + 0);
			} else {
				int contentDX = _menuIsShown ? -menuOffset : 0;
				_contentView.layout(contentDX, 0, contentDX + w, h);
				// The right menu is a full width w placed after the content; with 1080 px shown,
				// it starts at 180 px.
				_menuView.layout(w + contentDX, 0, w + contentDX + w, h + 0);
			}
		}
	}

}
