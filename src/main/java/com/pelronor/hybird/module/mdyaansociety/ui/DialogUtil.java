/*
 * Shows a two-button confirm dialog held in one static field. show reuses that dialog if it
 * exists, replacing its listener and message text; otherwise it builds one with the given Context,
 * which the dialog keeps until dismiss. dismiss closes the dialog and clears the field, so the
 * next show inflates a fresh one. Button clicks go to the BtnListener set by the latest show.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelronor.hybird.module.mdyaansociety.R;

public class DialogUtil {

    interface BtnListener{
        void onSureClick();
        void onCancleClick();
    }
    private static MyDialog mDialog;
    public static void show(Context c, BtnListener listener, String msg){
        if(mDialog==null){
            mDialog = new MyDialog(c);
        }
        mDialog.setBtnListener(listener);
        mDialog.setCenterMsg(msg);
        mDialog.show();
    }

    public static void dismiss(){
        if(mDialog!=null){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private static class MyDialog extends Dialog implements View.OnClickListener {
        TextView tvMsg ;
        BtnListener btnListener ;
        protected MyDialog(Context context) {
            super(context);
            initDialog(context);
        }
        public void setBtnListener(BtnListener listener){
            this.btnListener = listener;
        }

        private void initDialog(Context c){
            View v = LayoutInflater.from(c).inflate(R.layout.dialog_inflate, null);
            setContentView(v);
            tvMsg = (TextView) v.findViewById(R.id.message);
            findViewById(R.id.negativeButton).setOnClickListener(this);
            findViewById(R.id.positiveButton).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // negativeButton maps to onCancleClick and positiveButton to onSureClick; show sets
            // btnListener every time before the dialog appears.
            if(id==R.id.negativeButton){
                btnListener.onCancleClick();
            }else if(id==R.id.positiveButton){
                btnListener.onSureClick();
            }
        }

        public void setCenterMsg(String centerMsg) {
            tvMsg.setText(centerMsg);
        }
    }

}
