/*
 * Builds a two-button dialog the user cannot cancel, through a fluent Builder. The setters only
 * store values. create() inflates alertdialog_default, fills in the title and message, and shows,
 * wires or hides each button. A button with a null label is hidden, and a label without a listener
 * is shown but does nothing on click. The listeners get the dialog and do not dismiss it
 * themselves, so the caller's listener must close it, as MainActivity's listeners do.
 */
package com.pax.pkclient;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MyDialogAdapter extends AppCompatDialog {
    public MyDialogAdapter(Context context) {
        super(context);
    }

    public MyDialogAdapter(Context context, int theme) {
        super(context, theme);
    }
    /**
     * Stores the values until create() is called; one Builder can be reused, and each create()
     * returns a new dialog.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String content;
        private View contentView;
        private String left;
        private String right;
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
        public MyDialogAdapter create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final MyDialogAdapter dialog = new MyDialogAdapter(context);
            View layout = inflater.inflate(R.layout.alertdialog_default, null);
            dialog.addContentView(layout,new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            // With cancelling off, the back key and outside touches leave the dialog open, so only
            // a button handler can close it.
            dialog.setCancelable(false);
            // set the dialog title and message
            ((TextView) layout.findViewById(R.id.textView_Title)).setText(title);
            ((TextView) layout.findViewById(R.id.textView_Des)).setText(content);
            // A null label hides the button, so calling only setRight gives a dialog with a single
            // button.
            if(left!=null){
                ((TextView) layout.findViewById(R.id.button_left)).setText(left);
                // set the left button
                if (leftClick != null) {
                    layout.findViewById(R.id.button_left).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons pass -1, the value of DialogInterface.BUTTON_POSITIVE,
                            // as which, so a shared listener cannot tell them apart by that
                            // argument.
                            leftClick.onClick(dialog,-1);
                        }
                    });
                }
            }else{
                layout.findViewById(R.id.button_left).setVisibility(View.GONE);
            }
            if(right!=null){
                ((TextView) layout.findViewById(R.id.button_right)).setText(right);
                // set the right button
                if (rightClick != null) {
                    layout.findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rightClick.onClick(dialog,-1);
                        }
                    });
                }
            }else{
                layout.findViewById(R.id.button_right).setVisibility(View.GONE);
            }
            // Makes the inflated layout the dialog's content view before the dialog is returned
            // unshown; the caller calls show().
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
