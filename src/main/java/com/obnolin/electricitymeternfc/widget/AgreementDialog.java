/*
 * Blocks the start screen with a non-cancelable agreement prompt: agree and disagree dismiss it
 * and report to the DialogListener, while the two link texts open WebViewActivity with the
 * matching address and the link's own text as title.
 */
package com.obnolin.electricitymeternfc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.activity.WebViewActivity;

/**
 * 首次启动的用户协议与隐私协议弹窗
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {

    private DialogListener mListener;
    private String mRuleUrl, mAgreeUrl;

    public AgreementDialog(Context context, DialogListener listener) {
        super(context, R.style.commonDialog_style);
        mListener = listener;
        setContentView(R.layout.dialog_agreement);
        // With cancel disabled, back presses and outside touches do nothing, so only the two
        // buttons close the dialog.
        setCancelable(false);
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_rule).setOnClickListener(this);
        findViewById(R.id.tv_agree).setOnClickListener(this);
        findViewById(R.id.tv_disagree).setOnClickListener(this);
    }

    /**
     * @param ruleUrl  隐私协议页面
     * @param agreeUrl 用户协议页面
     */
    public void setUrlAndTitle(String ruleUrl, String agreeUrl) {
        // Must be set before either link is tapped, otherwise the page gets a null address.
        mRuleUrl = ruleUrl;
        mAgreeUrl = agreeUrl;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_agree) {
            dismiss();
            mListener.onConfirmClick(this);
        } else if (id == R.id.tv_disagree) {
            dismiss();
            mListener.onCancelClick(this);
        } else {
            // Any click that is not agree or disagree is one of the two links; tv_agreement falls
            // through to the user agreement address.
            boolean rule = id == R.id.tv_rule;
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", rule ? mRuleUrl : mAgreeUrl);
            intent.putExtra("title", ((TextView) v).getText().toString());
            getContext().startActivity(intent);
        }
    }

    public interface DialogListener {
        void onConfirmClick(Dialog dialog);

        void onCancelClick(Dialog dialog);
    }
}
