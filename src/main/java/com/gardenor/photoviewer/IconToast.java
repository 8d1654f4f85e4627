/*
 * Toast with a custom view whose message text can carry an icon above it. Callers set the message,
 * optionally choose an icon, then call show. show displays nothing unless a message was set since
 * the last show, and it resets both flags afterward, so each show needs a fresh setMessage. If no
 * icon was chosen since the last show, the previous icon is cleared before display.
 */
package com.gardenor.photoviewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class IconToast
  extends Toast
{
  private Context mContext;
  private boolean hasIcon;
  private boolean messageSet;
  private TextView messageView;
  
  public IconToast(Context paramContext)
  {
    super(paramContext);
    this.mContext = paramContext;
    
    // The inflated layout must contain popup_message; every later call works through that
    // TextView.
    View localView = LayoutInflater.from(paramContext).inflate(R.layout.toast_with_icon, null);
    this.messageView = ((TextView)localView.findViewById(R.id.popup_message));
    
    setView(localView);
    this.hasIcon = false;
    this.messageSet = false;
    
    /* LENGTH_SHORT=0, LENGTH_LONG=1 */
    this.setDuration(Toast.LENGTH_SHORT);
    this.setGravity(Gravity.CENTER, 0, 0);
  }
  
  /**
   * 0 sets the failure icon and 1 the busy icon, each drawn on top with 10 px padding. 2 only
   * clears the flag. Any other value leaves the toast unchanged.
   */
  public void setIconResource(int paramInt)
  {
    final int ID_BUSY_ICON = 1;
    final int ID_FAIL_ICON = 0;
    final int ID_NO_ICON = 2;

    switch (paramInt)
    {
    default:
      return;
    case ID_BUSY_ICON:
      Drawable localDrawable2 = this.mContext.getResources().getDrawable(R.drawable.busy_icon);
      this.messageView.setCompoundDrawablesWithIntrinsicBounds(null, localDrawable2, null, null);
      this.messageView.setCompoundDrawablePadding(10);
      this.hasIcon = true;
      return;
    case ID_FAIL_ICON:
      Drawable localDrawable1 = this.mContext.getResources().getDrawable(R.drawable.failed_icon);
      this.messageView.setCompoundDrawablesWithIntrinsicBounds(null, localDrawable1, null, null);
      this.messageView.setCompoundDrawablePadding(10);
      this.hasIcon = true;
      return;
    case ID_NO_ICON:
      this.hasIcon = false;
      return;
    }
  }
  
  public void setMessage(String paramString)
  {
    this.messageView.setText(paramString);
    this.messageSet = true;
  }
  
  @Override
  public void show()
  {
    // Without a new message since the last show, the call does nothing.
    if (this.messageSet)
    {
    if (!this.hasIcon) {
        this.messageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      }
      // Resetting the flags means the next show needs setMessage again, and it shows no icon
      // unless setIconResource is called again.
      this.hasIcon = false;
      this.messageSet = false;
      super.show();
    }
  }
}
