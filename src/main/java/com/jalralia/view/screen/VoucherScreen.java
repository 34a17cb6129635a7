/*
 * Screen for applying a voucher code and showing the passenger's current credit. onCreate binds
 * the header and fields, draws the balance and registers the screen as an Observer of the session,
 * which onDestroy undoes. The header's right button sends the code through AddVoucherTask, and
 * onShow reloads account details with LoadAccountDetailsTask. The balance is redrawn by update()
 * on session notifications and after a successful voucher.
 */
package com.jalralia.view.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;
import com.jalralia.utils.ExternalLogger;
import com.jalralia.view.activity.FormManager;
import com.jalralia.view.activity.tasks.LoadAccountDetailsTask;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;
import com.jalralia.view.widget.StringFormatters;

import java.util.Observable;
import java.util.Observer;

public class VoucherScreen extends BaseScreenView implements Header.HeaderButtonListener, Observer {

	private FormManager formManager = new FormManager();
	private EditText voucherCode;
	private UserSession session;
	private PassengerApi api;
	private TextView balanceText;

	public VoucherScreen(Activity activity) {
		super(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scn_vouchers);

		// The application context is cast to reach the shared API client and session.
		BouncePassenger bounce = (BouncePassenger) getContext().getApplicationContext();
		this.api = bounce.getPassengerApi();
		this.session = bounce.getSession();

		Header header = (Header) findViewById(R.id.header);
		header.setLeftButton(Header.HeaderButton.ICN_MENU);
		header.setRightButton(Header.HeaderButton.BUTTON_APPLY);
		header.setHeaderButtonListener(this);

		voucherCode = (EditText) findViewById(R.id.editTextCode);
		balanceText = (TextView) findViewById(R.id.currentCredit);

		FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		View next = header.getRightButtonView();
		formManager.setFormInfoTextView(formInfoText);
		// Registers the Apply button view together with the code field as a required field in the
		// form manager.
		formManager.registerRequiredField(next, voucherCode);

		updateBalance(session);

		// Listen for session changes to refresh the balance.
		session.addObserver(this);
	}

	@Override
	public void onDestroy() {
		// Removed before teardown so the session stops calling update() on a destroyed screen.
		session.deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		// update() runs on whatever thread notified, so the redraw is posted to the main looper,
		// where view changes are allowed.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				updateBalance(session);
			}
		});
	}

	private void updateBalance(UserSession session) {
		// A null balance shows the formatter's null-currency text; otherwise intValue turns the
		// value into an int before formatting, dropping any fraction.
		if (session.getBalance() != null) {
			balanceText.setText(StringFormatters.formatCurrency(session.getBalance().intValue(), true));
		} else {
			balanceText.setText(StringFormatters.formatNullCurrency());
		}
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		toggleMenu();
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		// The text is sent as typed and becomes params[0] in getRequest.
		String code = voucherCode.getText().toString();
		AddVoucherTask task = new AddVoucherTask();
		task.execute(api, code);
	}

	@Override
	public void onShow() {
		super.onShow();

		ExternalLogger.getInstance().logEvent("FL18", "Activity: Menu > Voucher codes");
		
		// Clears any info text left from a previous visit before reloading.
		formManager.setInfoText(null);
		BouncePassenger bounce = (BouncePassenger) getActivity().getApplication();
		// The task gets the session, so any notification the session sends as a result reaches
		// update().
		LoadAccountDetailsTask account = new LoadAccountDetailsTask(bounce.getSession());
		account.execute(bounce.getPassengerApi());
	}

	private class AddVoucherTask extends ApiTask<String, Void> {
		private ProgressDialog dialog;

		public AddVoucherTask() {
			this.dialog = new ProgressDialog(VoucherScreen.this.getContext());
		}

		@Override
		protected void onPreExecute(String... params) {
			super.onPreExecute(params);
			Resources res = getResources();
			dialog.setMessage(res.getString(R.string.progress_applying));
			dialog.show();
			SoftKeyboardUtil.close(getActivity());
		}

		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, String... params) {
			// The second argument to newAddVoucherReq is fixed at false.
			return api.newAddVoucherReq(params[0], false);
		}

		@Override
		protected void onPostExecute(ApiResponse<Void> result, String... params) {
			dialog.dismiss();
			// An error shows a generic failure string rather than the server message. On success
			// the field is cleared and the balance is redrawn from the session as it now stands.
			if (result.hasError()) {
				formManager.setErrorText(R.string.info_error_apply_voucher_failed);
			} else {
				voucherCode.setText("");
				formManager.setInfoText(R.string.info_text_apply_voucher_success);
				updateBalance(session);
			}
		}
	}

}
