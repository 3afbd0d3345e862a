/*
 * Shows a short-lived pay code for the current card and counts down to its expiry. Each resume
 * requests a new code from the server through HttpRequests. The JSON reply is handled in
 * handleResponse, which writes the code and starts a CountDownTimer. A flag limits requests to one
 * per 10 seconds, whether they come from resume or from tapping the code box, and onPause cancels
 * the timer and lifts that limit. Helpers can also render the card number as a QR code or a
 * CODE_128 barcode bitmap.
 */
package com.dorvezo.android.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lib.logthisannotations.annotation.LogThis;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends BaseActivity implements HttpRequests.ResponseHandler {

	/**
	 * Holds at most one running countdown. displayTimer cancels the previous one before starting
	 * another, and onPause cancels it.
	 */
	private CountDownTimer count_down_timer;
	/**
	 * True from the moment a code is requested until the 10-second thread clears it or onPause
	 * resets it. While it is true, taps and resumes send no request.
	 */
	private boolean refresh_paycode_blocked = false;

	@LogThis
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);

		setContentView(R.layout.layout_pay);
		setupToolBar();
	}

	@LogThis
	@Override
	public void onResume() {
		super.onResume();
		generatePaymentMethod();
	}

	@LogThis
	@Override
	public void onPause() {
		super.onPause();

		if (count_down_timer != null) {
			// Stops the countdown while hidden; onResume requests a new code and timer, even
			// within 10 seconds of the last request.
			count_down_timer.cancel();
			refresh_paycode_blocked = false;
		}
	}

	@LogThis
	private void setScreenBrightness() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// A value of 1f sets this window to full brightness. The setting only lasts while this
		// window is shown and does not change the system setting.
		layoutParams.screenBrightness = 1f;
		getWindow().setAttributes(layoutParams);
	}

	@LogThis
	private void generatePaymentMethod() {
		int payment_method_int = 1;
		// With the value fixed at 1, the paycode case runs: the box is shown and made tappable
		// before the first code is requested.
		switch(payment_method_int) {
			case 1:
				setupPaycode();
				generatePayCode();
				break;
			case 2:
				generateBarCode();
				break;
			case 3:
				generateQrCode();
				break;
		}
	}

	@LogThis
	private void generateQrCode() {
		VariableModule mod = VariableModule.getInstance(this);
		try {
			Bitmap qrcode = encodeAsBitmap(mod.cardnumber(), true);

			ImageView qr_image = findViewById(R.id.qr_container);
			qr_image.setVisibility(View.VISIBLE);
			qr_image.setImageBitmap(qrcode);

		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@LogThis
	private void generateBarCode() {
		VariableModule mod = VariableModule.getInstance(this);
		try {
			Bitmap barcode = encodeAsBitmap(mod.cardnumber(), false);

			ImageView barcode_image = findViewById(R.id.barcode_container);
			barcode_image.setVisibility(View.VISIBLE);
			barcode_image.setImageBitmap(barcode);

		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@LogThis
	private void generatePayCode() {
		VariableModule mod = VariableModule.getInstance(this);
		// Going offline closes the screen with an error dialog instead of showing a stale code.
		if(checkInternetConnectivity(false)) {
			if(!refresh_paycode_blocked) {
				new HttpRequests(this, this).getPayCode(mod.cardnumber());
				refresh_paycode_blocked = true;
				// Allow another refresh only after 10 seconds
				new Thread(() -> {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					refresh_paycode_blocked = false;
				}).start();
			}
		} else {
			// Closes the screen through BaseActivity's dialog helper.
			displayDialogAndFinish(R.string.err_connect_internet);
		}
	}

	@LogThis
	private void setupPaycode() {
		findViewById(R.id.paycode_container).setVisibility(View.VISIBLE);
		RelativeLayout paycode = findViewById(R.id.paycode_box);
		// Tapping the box asks for a fresh code, subject to the same 10-second block.
		paycode.setOnClickListener(v -> generatePayCode());
	}

	@LogThis
	private Bitmap encodeAsBitmap(String str, boolean qr_code) throws WriterException {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Sizes the image from screen width. On a 1080 px wide screen that is 810 px, so a QR code
		// is 810x810 and a barcode is 810x405.
		int image_width = (int) (metrics.widthPixels * 0.75);
		BitMatrix result;
		if(qr_code) {
			result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, image_width, image_width, null);
		} else {
			int image_height = image_width / 2;
			result = new MultiFormatWriter().encode(str, BarcodeFormat.CODE_128, image_width, image_height, null);
		}
		// Reads the size back from the matrix and uses it for the pixel array and bitmap, so the
		// copy matches whatever size the encoder produced.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Pixels are stored row by row, so the cell at (x, y) goes to index y * w + x. In an
			// 810-wide matrix, row 2 starts at index 1620.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	@LogThis
	private void displayPayCode(String code) {
		TextView code_text = findViewById(R.id.paycode);
		// The lookup happens on the calling thread, and the text change is posted to the UI
		// thread.
		runOnUiThread(() -> code_text.setText(code));
	}

	@LogThis
	private void displayTimer(int expires_in_seconds) {
		// The server gives seconds, while CountDownTimer takes milliseconds. For example, 60
		// becomes 60000 with one tick per 1000 ms.
		int expires_in_milliseconds = expires_in_seconds * 1000;

		TextView timer_text = findViewById(R.id.paycode_timer);
		runOnUiThread(() -> {

			if (count_down_timer != null) {
				count_down_timer.cancel();
			}

			count_down_timer = new CountDownTimer(expires_in_milliseconds, 1000) {
				public void onTick(long millisUntilFinished) {
					// The cast applies to the milliseconds before dividing, and integer division
					// drops the remainder. For example, 59800 ms shows as 59.
					int secondsUntilFinished = (int) millisUntilFinished / 1000;

					String text_to_display = String.format(
							getString(R.string.expires_in),
							secondsUntilFinished
					);
					timer_text.setText(text_to_display);
				}

				public void onFinish() {
					timer_text.setText(R.string.expired);
				}
			}.start();
		});
	}

	@LogThis
	@Override
	public void handleResponse(String response) {
		try {
			JSONObject pay_code_json = new JSONObject(response);
			displayPayCode(pay_code_json.optString("code"));
			// The code and the expiry are read as strings from the reply. The expiry is parsed to
			// an int seconds count, which drives the countdown.
			displayTimer(Integer.parseInt(pay_code_json.optString("expires_in_seconds")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
