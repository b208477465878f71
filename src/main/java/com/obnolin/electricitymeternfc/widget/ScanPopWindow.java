/*
 * Bottom popup showing a scan image and two lines of text, with a cancel view that forwards clicks
 * to the caller's listener. showPopupWindow toggles it open or closed. setDismiss(false) locks it
 * so that dismiss only closes it when called directly from a method named dispatchKeyEvent.
 * forceDismiss always closes it.
 */
package com.obnolin.electricitymeternfc.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnolin.electricitymeternfc.R;

public class ScanPopWindow extends PopupWindow {
	
	private View mMenuView;
	private TextView tvScan;
	private TextView tvExplain;
	/**
	 * Read by dismiss; while true, every dismiss call closes the popup. It is public, so it can
	 * also be set without setDismiss.
	 */
	public boolean canDismiss = true;
	public ScanPopWindow(Activity context, View.OnClickListener itemsOnClick){
		super();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		mMenuView = inflater.inflate(R.layout.pop_scan, null);
		setContentView(mMenuView);
		ImageView img = mMenuView.findViewById(R.id.iv_pop_scan);
		tvScan = mMenuView.findViewById(R.id.tv_scan);
		tvExplain = mMenuView.findViewById(R.id.tv_explain);

		Bitmap srcbmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bg_scan,null);
		// The decoded resource and the colour string go to ChangeColor.changeColor, and the image
		// view shows the bitmap that call returns.
		Bitmap bmp = ChangeColor.changeColor(srcbmp,"#5191F2");
		img.setImageBitmap(bmp);
		TextView cancel = mMenuView.findViewById(R.id.tv_cancel);
		// Only the cancel view gets the caller's listener, and nothing here closes the popup on
		// that click.
		cancel.setOnClickListener(itemsOnClick);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//触摸外面时不消失
		this.setFocusable(false);
		this.setOutsideTouchable(false);

		//设置弹出窗口的动画
		this.setAnimationStyle(R.style.pop_anim);
		
	}

	public void setText(String scan, String explain){
		tvScan.setText(scan);
		tvExplain.setText(explain);
	}

	public void showPopupWindow(View v){
		if(!isShowing()){
			showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}else{
			// Goes through the overridden dismiss, so while canDismiss is false a second call
			// leaves the popup showing.
			this.dismiss();
		}
	}

	public void setDismiss(boolean canDismiss){
		this.canDismiss = canDismiss;
	}

	@Override
	public void dismiss(){
		if(canDismiss){
			forceDismiss();
		}else {
			StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
			// Frame 0 is this method and frame 1 is its direct caller. The popup closes only when
			// that caller is named dispatchKeyEvent, so a dismiss that passes through any other
			// method is ignored while locked.
			if (stackTraceElements.length >= 2 && "dispatchKeyEvent".equals(stackTraceElements[1].getMethodName())) {
				forceDismiss();
			}
		}
	}

	public void forceDismiss(){
		// Calls PopupWindow's own dismiss, bypassing the canDismiss check.
		super.dismiss();
	}

}
