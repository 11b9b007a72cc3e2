// Stand-in for com.github.javiersantos:bottomdialogs, which no registry here serves: a dialog at
// the bottom of the screen with a title, a text and the caller's own view.
package com.github.javiersantos.bottomdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomDialog {
    private final Dialog dialog;

    private BottomDialog(Builder builder) {
        dialog = new Dialog(builder.activity);
        // The panel is built in code as a plain white column of title, text and custom view, where
        // the library inflates its own layout.
        LinearLayout panel = new LinearLayout(builder.activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        int pad = (int) (16 * builder.activity.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(builder.activity);
        title.setText(builder.title);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        panel.addView(title);
        TextView content = new TextView(builder.activity);
        content.setText(builder.content);
        content.setTextColor(Color.DKGRAY);
        panel.addView(content);
        if (builder.customView != null) {
            panel.addView(builder.customView);
        }
        dialog.setContentView(panel);
        dialog.setCancelable(builder.cancelable);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence title, content;
        private boolean cancelable = true;
        private View customView;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public BottomDialog show() {
            BottomDialog bottomDialog = new BottomDialog(this);
            bottomDialog.dialog.show();
            return bottomDialog;
        }
    }
}
