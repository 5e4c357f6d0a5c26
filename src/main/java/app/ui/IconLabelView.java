/*
 * Lays out an icon above an optional bold, upper-case caption, both centred in a vertical stack.
 * The caption is only created when DeviceModeChecker.isCompactMode returns false. In compact mode
 * label stays null and only the icon is added.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import v4.DeviceModeChecker;

public class IconLabelView extends LinearLayout {
	private Context context = null;
	private ImageView icon = null;
	private TextView label = null;

	public IconLabelView(Context context, int textID, int iconID) {
		super(context);
		this.context = context;
		AppSettings densityHelper = new AppSettings(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		this.icon = new ImageView(context);
		this.icon.setImageResource(iconID);
		this.icon.setMaxHeight((int) densityHelper.dpToPx(40));
		// ImageView honours the max height set above only while adjustViewBounds is true, so the
		// icon shrinks while keeping its aspect ratio.
		this.icon.setAdjustViewBounds(true);
		this.addView(icon);
		RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParam.leftMargin = 0;
		// The negative top margin pulls the caption up by dpToPx(10), so it sits close under the
		// icon.
		textParam.topMargin = -(int) densityHelper.dpToPx(10);
		textParam.bottomMargin = 0;
		if (!DeviceModeChecker.isCompactMode()) {
			this.label = new TextView(context);
			this.label.setText(textID);
			this.label.setAllCaps(true);
			this.label.setGravity(Gravity.CENTER);
			this.label.setTypeface(null, Typeface.BOLD);
			this.label.setLayoutParams(textParam);
			this.label.setPadding(0, 0, 0, 0);
			this.addView(label);
		}
	}
}
