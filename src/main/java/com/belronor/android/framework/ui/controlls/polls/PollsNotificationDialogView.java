/*
 * Builds the whole poll reminder popup in code: a rounded dark panel holding a header row, a
 * message and a row of two buttons. The constructor creates every view in order and keeps only the
 * badge and the two buttons. The public methods update the badge or attach listeners to the
 * buttons. The badge starts hidden and shows only once a positive count is set, and the caller
 * supplies what each button does.
 */
package com.belronor.android.framework.ui.controlls.polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.weather.R;

/**
 * Body of the "question of the day" popup: the polls icon with a badge that counts the open polls,
 * a short message, and a View and a Close button.
 */
public class PollsNotificationDialogView extends LinearLayout {
	/**
	 * The sizes are converted from dip to pixels once, when the class loads, and every instance
	 * shares them.
	 */
	private static final int PADDING = UnitsConvertor.convertDipToPx(12);
	private static final int CORNER_RADIUS = UnitsConvertor.convertDipToPx(8);
	private static final int BADGE_SIZE = UnitsConvertor.convertDipToPx(24);
	/**
	 * An alpha of 230 out of 255 makes the panel about 90 percent opaque.
	 */
	private static final int PANEL_COLOR = Color.argb(230, 32, 32, 32);
	private static final int BADGE_COLOR = Color.rgb(204, 0, 0);

	private final TextView badge;
	private final Button viewButton;
	private final Button closeButton;

	public PollsNotificationDialogView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(PADDING, PADDING, PADDING, PADDING);
		GradientDrawable background = new GradientDrawable();
		background.setColor(PANEL_COLOR);
		background.setCornerRadius(CORNER_RADIUS);
		setBackgroundDrawable(background);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);

		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.new_poll_ico);
		header.addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		badge = new TextView(context);
		badge.setGravity(Gravity.CENTER);
		badge.setTextColor(Color.WHITE);
		badge.setTypeface(Typeface.DEFAULT_BOLD);
		GradientDrawable badgeBackground = new GradientDrawable();
		badgeBackground.setShape(GradientDrawable.OVAL);
		badgeBackground.setColor(BADGE_COLOR);
		badge.setBackgroundDrawable(badgeBackground);
		LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(BADGE_SIZE, BADGE_SIZE);
		// Half the padding, 6 dip, separates the badge from the icon.
		badgeParams.leftMargin = PADDING / 2;
		header.addView(badge, badgeParams);

		TextView title = new TextView(context);
		title.setText(R.string.polls_notification_title);
		title.setTextColor(Color.WHITE);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(18);
		// A width of 0 with weight 1 lets the title take all the width that the icon and badge
		// leave in the header.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		titleParams.leftMargin = PADDING;
		header.addView(title, titleParams);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView message = new TextView(context);
		message.setText(R.string.polls_notification_message);
		message.setTextColor(Color.WHITE);
		message.setPadding(0, PADDING, 0, PADDING);
		addView(message, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		viewButton = new Button(context);
		viewButton.setText(R.string.polls_notification_view_button);
		// Both buttons get width 0 and weight 1, so they split the row into equal halves.
		buttons.addView(viewButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		closeButton = new Button(context);
		closeButton.setText(R.string.button_close);
		buttons.addView(closeButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Starts with no open polls, so the badge stays hidden until a count arrives.
		setBadgeNumber(0);
	}

	/**
	 * Shows the number of open polls on the badge; the badge is hidden when there are none.
	 */
	public void setBadgeNumber(int number) {
		badge.setText(String.valueOf(number));
		// Zero and negative counts both hide the badge. Its text is still updated, so the number
		// is current if the badge shows later.
		badge.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
	}

	public void setCloseButtonListener(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	public void setViewButtonListener(View.OnClickListener listener) {
		viewButton.setOnClickListener(listener);
	}
}
