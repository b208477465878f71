/*
 * Centered dialog that takes an integer from its edit field and, on submit, passes it to a
 * SendListener. Only the themed constructor sets the dialog up: configDialog first gives the
 * window its width, side padding and gravity, then initView inflates dialog_start_rate, registers
 * this class for both button clicks and focuses the field. Cancel dismisses the dialog. A
 * successful submit calls the listener and leaves the dialog visible.
 */
package com.obnolin.electricitymeternfc.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obnolin.electricitymeternfc.R;

public class StartRateDialog extends Dialog implements View.OnClickListener {
    private EditText etInput;
    private TextView tvCancel;
    private TextView tvSubmit;

    /**
     * Assign this before the user can press submit, since onClick calls send with no null check.
     */
    public SendListener listener;

    /**
     * Calls only the Dialog constructor, so no content view is set and etInput and both buttons
     * stay null.
     */
    public StartRateDialog(@NonNull Context context) {
        super(context);
    }

    public StartRateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        configDialog();

        initView();

    }

    private void initView() {
        setContentView(R.layout.dialog_start_rate);
        setCanceledOnTouchOutside(false);

        etInput = findViewById(R.id.et_input);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSubmit = findViewById(R.id.tv_submit);

        tvCancel.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);

        // Moves the cursor to the end of any text already in the field from the layout.
        etInput.setSelection(etInput.getText().toString().length());
        etInput.setFocusable(true);
        etInput.setFocusableInTouchMode(true);
        etInput.requestFocus();

        showSoftInput();
    }

    /**
     * Fills in the field's text itself, not a hint, so leaving it unchanged submits this value.
     */
    public void setEtHint(String hit){
        etInput.setText(hit);
    }

    private void showSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) etInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(etInput, 0);
    }

    private void configDialog() {
        // Turns 50dp into pixels, for example 100px at density 2.0, and uses that as left and
        // right padding on the full-width window.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getContext().getResources().getDisplayMetrics());

        Window window = getWindow();
        window.getDecorView().setPadding(margin, 0, margin, 0);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.tv_submit) {
            String input = etInput.getText().toString();
            // Empty text yields 0. Fractions like "0.5", or numbers above 2147483647, are not
            // taken: the dialog stays open.
            int amount;
            try {
                amount = TextUtils.isEmpty(input) ? 0 : Integer.parseInt(input);
            } catch (NumberFormatException e) {
                return;
            }
            listener.send(amount);
        }
    }

    public interface SendListener {
        void send(int amount);
    }

    public void setSendListener(SendListener listener) {
        this.listener = listener;
    }
}
