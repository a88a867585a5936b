/*
 * Shows toasts centred on screen, each built from a freshly inflated custom layout whose message
 * TextView gets the given text. showToastOK uses the image layout and always stays short.
 * showTextToas uses the text layout and lets the caller pick the duration.
 */
package com.lorrirex.temperature.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.temperature.R;

public class TaostUtil {

    public static void showToastOK(Context context, String msg) {
       // No parent is passed, because the inflated view becomes the toast's own view.
       View xView = LayoutInflater.from(context).inflate(R.layout.toast_image_layout,null);
       TextView xTextView = xView.findViewById(R.id.tv_message);
        xTextView.setText(msg);
        Toast xToast = new Toast(context);
        xToast.setGravity(Gravity.CENTER,0,0);
        xToast.setDuration(Toast.LENGTH_SHORT);
        xToast.setView(xView);
        xToast.show();
    }

    public static void showTextToas(Context context, String msg, int iDuration){
        View xView = LayoutInflater.from(context).inflate(R.layout.toast_text_layout,null);
        TextView xTextView = xView.findViewById(R.id.tv_message);
        xTextView.setText(msg);
        Toast xToast = new Toast(context);
        xToast.setGravity(Gravity.CENTER,0,0);
        // Only 1 selects the long duration; any other value, such as 0 or 2, falls back to short.
        if(iDuration == 1){
            xToast.setDuration(Toast.LENGTH_LONG);
        }else{
            xToast.setDuration(Toast.LENGTH_SHORT);
        }

        xToast.setView(xView);
        xToast.show();
    }


}
