/*
 * Centered amount-entry dialog with an edit field, a cancel button and a submit button; submit
 * parses the text as a double and passes it to a SendListener. Only the themed constructor builds
 * the dialog: configDialog sizes the window first, then initView inflates the layout, wires the
 * buttons and focuses the field. Cancel dismisses the dialog, but submit does not, so closing
 * after a send is up to the listener or the caller.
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

public class MoneyDialog extends Dialog implements View.OnClickListener {

    private EditText etInput;
    private TextView tvCancel;
    private TextView tvSubmit;

    /**
     * Must be set, through setSendListener or directly, before submit is tapped, because onClick
     * calls it without a null check.
     */
    public SendListener listener;

    /**
     * Runs only the Dialog constructor, so no layout is inflated and every view field stays null;
     * setEtHint and the buttons need the themed constructor.
     */
    public MoneyDialog(@NonNull Context context) {
        super(context);
    }

    public MoneyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        configDialog();

        initView();

    }

    private void initView() {
        setContentView(R.layout.dialog_money);
        setCanceledOnTouchOutside(false);

        etInput = findViewById(R.id.et_input);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSubmit = findViewById(R.id.tv_submit);

        tvCancel.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);

        // Moves the cursor past any text the layout already put in the field.
        etInput.setSelection(etInput.getText().toString().length());
        etInput.setFocusable(true);
        etInput.setFocusableInTouchMode(true);
        etInput.requestFocus();

        showSoftInput();
    }

    /**
     * Sets the field's text, not its hint, so submit parses this string if the user leaves it
     * unedited.
     */
    public void setEtHint(String hit){
        etInput.setText(hit);
    }

    private void showSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) etInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(etInput, 0);
    }

    private void configDialog() {
        // Converts 50dp to pixels, for example 100px at density 2.0. It is applied as left and
        // right decor padding, so the full-width window keeps that gap from each screen edge.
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
            // Empty input sends 0. Non-numeric text, such as a lone ".", is not taken: the dialog
            // stays open.
            double amount;
            try {
                amount = TextUtils.isEmpty(input) ? 0 : Double.parseDouble(input);
            } catch (NumberFormatException e) {
                return;
            }
            listener.send(amount);
        }
    }

    public interface SendListener {
        void send(double amount);
    }

    public void setSendListener(SendListener listener) {
        this.listener = listener;
    }
}
