/*
 * A LinearLayout that reads a duration attribute from XML, loads a fade animation and holds a
 * listener that hides the view with GONE when an animation ends; SavedState carries one int
 * through a Parcel after the superclass state.
 */
package com.melroria.sweepslankanew;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
   
   private int duration = 300;
   private boolean animating = false;
   private Animation fadeAnimation = null;

   public SlidingPanel(Context context, AttributeSet attrs) {
      super(context, attrs);
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
      // Falls back to 300 when the layout sets no duration attribute.
      duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
      // The TypedArray must be recycled once read, since it is a shared resource.
      a.recycle();
      fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
   }
   
    // Hides the panel once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override public final void onAnimationStart(Animation animation)
        {
        }
        @Override public final void onAnimationRepeat(Animation animation)
        {
        }
        @Override public final void onAnimationEnd(Animation animation)
        {
            // GONE also removes the panel from layout, so siblings take its space once the
            // animation ends.
            setVisibility(View.GONE);
        }
    };
   
   static class SavedState extends BaseSavedState {
      
      int value;
      
      private SavedState(Parcel in) {
         super(in);
         // The int is read after the superclass state, in the same order writeToParcel writes it,
         // so both must change together.
         value = in.readInt();
      }

      @Override
      public void writeToParcel(Parcel out, int flags)
      {
         super.writeToParcel(out, flags);
         out.writeInt(value);
      }

      //required field that makes Parcelables from a Parcel
      public static final Parcelable.Creator<SavedState> CREATOR =
              new Parcelable.Creator<SavedState>() {
         @Override
         public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
         }
         @Override
         public SavedState[] newArray(int size) {
            return new SavedState[size];
         }
      };
   }
}
