/*
 * Centered dialog that reads an integer from an edit field and passes it to a SendListener when
 * submit is tapped. The themed constructor alone prepares it: configDialog sets the window width,
 * padding and gravity, then initView inflates dialog_over_rate2, attaches the click handler and
 * gives the field focus. Cancel closes the dialog. A successful submit calls the listener and
 * keeps the dialog on screen.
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

public class OverRateDialog2 extends Dialog implements View.OnClickListener {
    private EditText etInput;
    private TextView tvCancel;
    private TextView tvSubmit;

    /**
     * Has to be non-null by the time submit is clicked, because onClick calls send on it directly.
     */
    public SendListener listener;

    /**
     * Only calls super, so the layout is never inflated and the view fields remain null; use the
     * themed constructor for a usable dialog.
     */
    public OverRateDialog2(@NonNull Context context) {
        super(context);
    }

    /**
     * Replaces the field's text, not its hint; an unedited field then submits exactly this string.
     * It needs the themed constructor, since etInput is null otherwise.
     */
    public void setEtHint(String hit){
        etInput.setText(hit);
    }

    public OverRateDialog2(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        configDialog();

        initView();

    }

    private void initView() {
        setContentView(R.layout.dialog_over_rate2);
        setCanceledOnTouchOutside(false);

        etInput = findViewById(R.id.et_input);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSubmit = findViewById(R.id.tv_submit);

        tvCancel.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);

        // Puts the cursor after any text the layout preloaded into the field.
        etInput.setSelection(etInput.getText().toString().length());
        etInput.setFocusable(true);
        etInput.setFocusableInTouchMode(true);
        etInput.requestFocus();

        showSoftInput();
    }

    private void showSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) etInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(etInput, 0);
    }

    private void configDialog() {
        // 50dp expressed in pixels, for instance 100px when density is 2.0. It becomes the left
        // and right padding of the decor view, so the full-width window keeps that margin.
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
            // Blank input sends 0. Text parseInt cannot read, such as "2.5" or anything beyond int
            // range, is not taken: the dialog stays open.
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
