/*
 * Builds a download-progress dialog the user cannot cancel, using the same fluent Builder pattern
 * as MyDialogAdapter, with progress added. The Builder keeps a reference to the progress bar that
 * create() inflates. setProgressMax and setProgressCur store their value and also update that live
 * bar once it exists. Callers can therefore keep the Builder after create().show() and push
 * progress through it, as MainActivity does from its handler. Values set before create() are
 * stored and applied when the bar is built.
 */
package com.pax.pkclient;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MyProgressDialogAdapter extends AppCompatDialog {
    public MyProgressDialogAdapter(Context context) {
        super(context);
    }

    public MyProgressDialogAdapter(Context context, int theme) {
        super(context, theme);
    }
    public static class Builder {
        private Context context;
        private String title;
        private String content;
        private View contentView;
        private String left;
        private String right;
        /**
         * Null until create() runs; after that it points at the bar of the most recently created
         * dialog, and later progress calls go to that bar.
         */
        private SaundProgressBar mProgressBar;
        /**
         * The defaults give an empty bar out of 100 when no progress has been set before create().
         */
        private int progressMax = 100, progressCur = 0;
        private DialogInterface.OnClickListener leftClick,rightClick;
        public Builder(Context context) {
            this.context = context;
        }
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder setMessage(String content) {
            this.content = content;
            return this;
        }
        public Builder setLeft(String left, DialogInterface.OnClickListener listener) {
            this.left = left;
            this.leftClick=listener;
            return this;
        }
        public Builder setRight(String right, DialogInterface.OnClickListener listener) {
            this.right = right;
            this.rightClick=listener;
            return this;
        }

        /**
         * The value is kept even when there is no bar yet; for example, setProgressMax(2048000)
         * before create() is stored, and create() passes it to setMax.
         */
        public Builder setProgressMax(int max) {
            this.progressMax = max;
            if (mProgressBar != null) {
                this.mProgressBar.setMax(max);
            }
            return this;
        }

        /**
         * The value is stored and, once create() has run, also pushed to the bar; callers must be
         * on the UI thread for the second step, as MainActivity's handler is.
         */
        public Builder setProgressCur(int cur) {
            this.progressCur = cur;
            if (mProgressBar != null) {
                this.mProgressBar.setProgress(cur);
            }
            return this;
        }

        public MyProgressDialogAdapter create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final MyProgressDialogAdapter dialog = new MyProgressDialogAdapter(context);
            View layout = inflater.inflate(R.layout.progressdialog_default, null);
            dialog.addContentView(layout,new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            // The back key and outside touches cannot close it, so the left button's listener is
            // the only way out.
            dialog.setCancelable(false);
            // set the dialog title
            ((TextView) layout.findViewById(R.id.textView_Title_progress)).setText(title);
            mProgressBar=layout.findViewById(R.id.progressBar);
            // The stored maximum is applied before the stored current value, so the current value
            // is set against the intended range.
            mProgressBar.setMax(progressMax);
            Drawable thumb = context.getResources().getDrawable(R.drawable.progress_indicator);
            // The indicator drawable is given its intrinsic size as bounds before the bar uses it;
            // a drawable without bounds has an empty rectangle.
            thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
            mProgressBar.setProgressIndicator(thumb);
            mProgressBar.setProgress(progressCur);
            // A null label hides the button; MainActivity sets only the left "cancel" button, so
            // the right one is gone.
            if(left!=null){
                ((TextView) layout.findViewById(R.id.button_left_progress)).setText(left);
                // set the left button
                if (leftClick != null) {
                    layout.findViewById(R.id.button_left_progress).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // -1, the value of DialogInterface.BUTTON_POSITIVE, is passed
                            // whichever button was pressed.
                            leftClick.onClick(dialog,-1);
                        }
                    });
                }
            }else{
                layout.findViewById(R.id.button_left_progress).setVisibility(View.GONE);
            }
            if(right!=null){
                ((TextView) layout.findViewById(R.id.button_right_progress)).setText(right);
                // set the right button
                if (rightClick != null) {
                    layout.findViewById(R.id.button_right_progress).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rightClick.onClick(dialog,-1);
                        }
                    });
                }
            }else{
                layout.findViewById(R.id.button_right_progress).setVisibility(View.GONE);
            }
            // Makes the inflated layout the dialog's content view; the returned dialog is not
            // shown until the caller calls show().
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
