/*
 * Builds a help popup from an inflated layout and shows it as soon as it is constructed, so
 * callers need nothing further. The help text is turned into HTML line breaks, and toSpanned
 * parses it with the fromHtml overload that suits the running platform version.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tcs.app.R;

public class HelpPopup {
	public HelpPopup(Activity activity, String helpString, View position,
					 int gravity) {
		PopupWindow popup = new PopupWindow();
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.popup_help, null);

		TextView helpTV = layout.findViewById(R.id.textHelp);

		if (helpTV != null) {
			// HTML collapses raw newlines, so "a\nb" becomes "a<br/>b" to keep the break.
			// helpString must be non-null whenever the layout has textHelp.
			String html = helpString.replace("\n", "<br/>");
			Spanned content = toSpanned(html);
			helpTV.setText(content);
		}

		popup.setContentView(layout);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

		// Touches outside the popup dismiss it.
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		// Older platform versions only dismiss a PopupWindow on an outside touch when it has a
		// background drawable.
		popup.setBackgroundDrawable(new BitmapDrawable());
		// With a null position the popup is built but never shown.
		if (position != null)
			popup.showAtLocation(position, gravity, (int) position.getX(),
					(int) position.getY());
	}

	@SuppressLint("NewApi")
	private static Spanned toSpanned(String html) {
		Spanned result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
		} else {
			result = Html.fromHtml(html);
		}
		return result;
	}
}
