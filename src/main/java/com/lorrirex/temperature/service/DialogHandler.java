/*
 * Shows and tracks the overlay dialogs of the temperature service: a timed warning, the measuring
 * progress bar, the come-closer guide, the result form with a QR code and HTTP upload, a keycode
 * prompt and a device error dialog whose OK stops the service. Most show methods post their work
 * to the given handler, while showDialog and alert_edit_dialog build and show on the calling
 * thread. Each tracked dialog is stored in the shared dialog field, which dismiss and noDialog
 * read, so a newly shown one replaces the older one there without closing it. Results feed back
 * into the service through its reader status, close-info scheduling and sound calls.
 */
package com.lorrirex.temperature.service;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrirex.temperature.R;
import com.lorrirex.temperature.service.TemperatureService.Setting;
import com.lorrirex.temperature.utils.AppHttpConsts;
import com.lorrirex.temperature.utils.TaostUtil;
import com.peltanex.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

public class DialogHandler {
    private final Context context;
    private final Handler handler;
    private final TemperatureService service;
    /**
     * Most recently shown tracked dialog. Every show method except alert_edit_dialog overwrites
     * it, so dismiss closes only the latest one.
     */
    private Dialog dialog;
    /**
     * A single client is reused for every upload from the result form.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Set when the come-closer dialog is shown, so the service can push distance updates to it. It
     * keeps pointing to that dialog after the dialog is replaced or closed.
     */
    public ComeCloserDialog comeCloserDialog;

    public DialogHandler(Context context, Handler handler, TemperatureService service){
        this.context = context;
        this.handler = handler;
        this.service = service;
    }

    /**
     * Renders content as a QR code bitmap of exactly widthPix by heightPix pixels. It returns null
     * for empty content, a negative size or an encoding failure. The three string hints are added
     * only when non-empty, so ZXing defaults apply otherwise.
     */
    public static Bitmap createQRCodeBitmap(String content, int widthPix, int heightPix, String character_set, String error_correction_level,
                                            String margin, int color_black, int color_white) {
        /** 1.参数合法性判断 */
        if (TextUtils.isEmpty(content)) { // 字符串内容判空
            return null;
        }

        // Layout constants such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so
        // passing layout params of that kind lands here and yields null.
        if (widthPix < 0 || heightPix < 0) { // 宽和高都需要>=0
            return null;
        }

        try {
            /** 2.设置二维码相关配置,生成BitMatrix(位矩阵)对象 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();

            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set); // 字符转码格式设置
            }

            if (!TextUtils.isEmpty(error_correction_level)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction_level); // 容错级别设置
            }

            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin); // 空白边距设置
            }

            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (bitMatrix.get(x, y)){ //判断是否需要填充颜色
                        pixels[y * widthPix + x] = color_black; //填充颜色
                    }else {
                        pixels[y * widthPix + x] = color_white; //填充颜色
                    }
                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            // The stride equals widthPix because the rows are packed without padding.
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a red warning message with an OK button that only closes it. The dialog is built and
     * shown on the calling thread and recorded in dialog.
     */
    public void showDialog( String msg){
        dialog = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setIcon(R.drawable.warn)
                .setTitle(context.getString(R.string.temp_warn))
                .setMessage(Html.fromHtml("<font size=26 color=\"red\">"+msg+"</font>"))
                .setPositiveButton(context.getString(R.string.dialog_ok),
                (dialog, which) -> {

                })
                .create();
        // The timer task needs its own reference, because dialog may already point to a later
        // dialog when the task fires.
        Dialog warning = dialog;
        // TYPE_SYSTEM_ALERT lets the dialog appear from a non-activity context such as the
        // service. The same window type is set on every dialog here.
        dialog.getWindow().setType(TYPE_SYSTEM_ALERT);
        dialog.show();
        Timer t = new Timer();

        // Close the warning automatically after 5 seconds, even when another dialog has been
        // shown since.
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                warning.dismiss();
                // Cancelling the timer ends its background thread after the single run.
                t.cancel();
            }
        }, 5000);
    }

    /**
     * It will show the message and qr code.
     * @param message "message to show"
     */
    private void showCustomDialog(String message, float temp) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_temp_dialog, null, false);
        AlertDialog resultDialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        // Three seconds after closing, the reader goes back to IDLE unless a new measurement has
        // started in the meantime.
        resultDialog.setOnDismissListener(dialogInterface -> {
            handler.postDelayed(() -> {
                if (service.getReaderStatus() != HuManInfo.ReaderStatus.MEASURING)
                    service.setReaderStatus(HuManInfo.ReaderStatus.IDLE);
            }, 3000);
        });
        LinearLayout layout = view.findViewById(R.id.temp_layout);
        // Readings below FEVER_TEMPERATURE get the bg_toast background. A reading equal to or
        // above it keeps the layout's default background.
        if (temp < Setting.FEVER_TEMPERATURE){
            layout.setBackgroundResource(R.drawable.bg_toast);
        }
        Button btnSave = view.findViewById(R.id.btn_save_pop);
        Button btnCancel = view.findViewById(R.id.btn_cancel_pop);
        ImageView imgQRCode = view.findViewById(R.id.img_qrcode);
        // The QR bitmap takes its size from the image view's layout params as declared in the
        // layout, before any measuring.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgQRCode.getLayoutParams();
        // The query string appends a_<FIELD_TEMP>=<formatted temp> and a_<FIELD_KEYCODE>=<KEYCODE>
        // to URL_UPLOAD. The strings "H" and "1" set the highest error correction level and a
        // margin of one module.
        imgQRCode.setImageBitmap(DialogHandler.createQRCodeBitmap(AppHttpConsts.URL_UPLOAD +"&a_"+ AppHttpConsts.FIELD_TEMP + "="+ service.tempFormat.format(temp)+"&a_"+AppHttpConsts.FIELD_KEYCODE+"="+AppHttpConsts.KEYCODE
                , lp.width, lp.height,"UTF-8",
                "H", "1", Color.BLACK, Color.WHITE));
        EditText edtRecordName =  view.findViewById(R.id.recordName);
        EditText edtTelephone =  view.findViewById(R.id.telephone);
        EditText edtIc =  view.findViewById(R.id.edt_ic);
        // The IC input group is shown only when an IC field id is configured. The same test
        // decides whether the upload includes IC.
        if (!AppHttpConsts.FIELD_IC.equals("")){
            view.findViewById(R.id.ic_group).setVisibility(View.VISIBLE);
        }
        TextView tvMessage = view.findViewById(R.id.tv_message);
        tvMessage.setText(message+" ℃");

        //儲存事件
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String recordName =  edtRecordName.getText().toString();
                String telephone =  edtTelephone.getText().toString();
                String ic = edtIc.getText().toString();
                // Name and telephone are required; IC is sent as typed, even when empty. A missing
                // one is toasted, not shown as a device error, whose OK would stop the service.
                if("".equals(recordName.trim())){
                    Toast.makeText(context, context.getString(R.string.tip_input_name), Toast.LENGTH_LONG).show();
                    return;
                }
                if("".equals(telephone.trim())){
                    Toast.makeText(context, context.getString(R.string.tip_input_telephone), Toast.LENGTH_LONG).show();
                    return;
                }
                //儲存後關閉dialog

                // HTTP UPLOAD here.
                MultipartBody.Builder mBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("a_" + AppHttpConsts.FIELD_TEMP, service.tempFormat.format(temp))
                        .addFormDataPart("a_" + AppHttpConsts.FIELD_NAME, recordName)
                        .addFormDataPart("a_" + AppHttpConsts.FIELD_CONTACT, telephone)
                        .addFormDataPart("a_"+AppHttpConsts.FIELD_KEYCODE, AppHttpConsts.KEYCODE)
                        .addFormDataPart("q_" + AppHttpConsts.FIELD_TEMP,"input_text")
                        .addFormDataPart("q_" + AppHttpConsts.FIELD_NAME,"input_text")
                        .addFormDataPart("q_" + AppHttpConsts.FIELD_CONTACT,"input_text")
                        .addFormDataPart("q_" + AppHttpConsts.FIELD_KEYCODE,"input_text");
                if (!AppHttpConsts.FIELD_IC.equals("")){
                    mBuilder.addFormDataPart("a_" + AppHttpConsts.FIELD_IC, ic);
                    mBuilder.addFormDataPart("q_" + AppHttpConsts.FIELD_IC, "input_text");
                    mBuilder.addFormDataPart("id_list", "0,"+
                            AppHttpConsts.FIELD_TEMP+"," +
                            AppHttpConsts.FIELD_NAME+"," +
                            AppHttpConsts.FIELD_CONTACT+"," +
                            AppHttpConsts.FIELD_KEYCODE+"," +
                            AppHttpConsts.FIELD_IC);
                }else{
                    mBuilder.addFormDataPart("id_list", "0,"+
                            AppHttpConsts.FIELD_TEMP+"," +
                            AppHttpConsts.FIELD_NAME+"," +
                            AppHttpConsts.FIELD_CONTACT+"," +
                            AppHttpConsts.FIELD_KEYCODE);
                }
                RequestBody body = mBuilder.build();
                Request request = new Request.Builder()
                        .url(AppHttpConsts.URL_UPLOAD)
                        .post(body)
                        .build();
                Call call = client.newCall(request);
                // These callbacks run on an OkHttp background thread. On failure or an error
                // status, the error dialog goes through showErrorDialog, so confirming it stops the
                // service.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("OkHttp ERR", e.toString());
                        showErrorDialog("HTTP Error. Please verify settings or internet connection. ");
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("OkHTTP", response.toString());
                        // Closing the response releases its connection. The status code is still
                        // readable afterwards, since isSuccessful only checks for a code from 200
                        // to 299.
                        response.close();
                        if (!response.isSuccessful()) {
                            // Error statuses take the same path as network failures, so both show
                            // the device error dialog.
                            onFailure(call, new IOException(response.toString()));
                            return;
                        }
                        showGreenToast("Done", 1);
                        // Stops the pending auto-close before the form is closed; dismiss cancels
                        // it as well.
                        service.cancelShowInfoClosingRunnable();
                        // Closing the form fires its dismiss listener, which returns the reader to
                        // IDLE after three seconds.
                        dismiss();
                    }
                });
            }
        });

        //取消事件
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When dialog still points to this form, dismiss then finds it no longer showing,
                // so only its cancel of the auto-close runs.
                resultDialog.dismiss();
                dismiss();
            }
        });

        //將EditText 加上事件，變換字元時，就可以讓dialog延續存在
        edtRecordName.setOnKeyListener((v, keyCode, keyEvent) -> {
            service.reScheduleCloseInfo();
            return false;
        });
        edtTelephone.setOnKeyListener((v, keyCode, keyEvent) -> {
            service.reScheduleCloseInfo();
            return false;
        });
        // Recorded so that dismiss and noDialog see the form.
        dialog = resultDialog;
        // Only Save, Cancel or the service closing it can end the form; touching outside does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(TYPE_SYSTEM_ALERT);
        dialog.show();
        // The sound check uses a strict greater-than, so a reading exactly at FEVER_TEMPERATURE
        // plays the normal sound.
        if (temp > Setting.FEVER_TEMPERATURE)
            service.sound.temperatureHigh();
        else
            service.sound.temperatureNormal();
    }

    /**
     * Posts the result form to the handler and then restarts the service's auto-close timer, so
     * the countdown begins once the form is up.
     */
    public void showMessageDialog(String msg, float temp){
        handler.post(new Runnable() {
            @Override
            public void run() {
                showCustomDialog(msg, temp);
                service.reScheduleCloseInfo();
            }
        });

    }

    /**
     * Shows a device error dialog; confirming it stops the service.
     * @param msg "message to show"
     */
    public void showErrorDialog(String msg) {
        // Posting lets the OkHttp callbacks call this method from their background thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog = buildCriticalErrorDialog(msg).create();
                dialog.getWindow().setType(TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });

    }

    /**
     * The OK button stops TemperatureService through an explicit intent built from the context.
     */
    private AlertDialog.Builder buildCriticalErrorDialog(String message) {
        return new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setIcon(R.drawable.warn)
                .setTitle(context.getString(R.string.device_error))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.dialog_ok),
                        (dialog, which) -> {
                            Intent serviceIntent = new Intent(context, TemperatureService.class);
                            service.stopService(serviceIntent);
                        });
    }

    /**
     * Shows the measuring progress dialog.
     * @param msg unused
     */
    public void showMeasureDialog(String msg) {
        // Each call replaces the tracked dialog with a new progress dialog.
        handler.post(() -> {
            dialog = new MeasureDialog(context);
            dialog.getWindow().setType(TYPE_SYSTEM_ALERT);
            dialog.show();
        });

    }

    /**
     * Shows the dialog asking the user to come closer.
     * @param msg unused
     */
    public void showComeCloserDialog(String msg) {
        handler.post(() -> {
            comeCloserDialog = new ComeCloserDialog(context);
            dialog = comeCloserDialog;
            dialog.getWindow().setType(TYPE_SYSTEM_ALERT);
            dialog.show();
        });

    }

    private AlertDialog.Builder buildComeCloserDialog(String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.tip_closer, null, false);

        return new AlertDialog.Builder(context)
                .setView(view);
    }

    private AlertDialog.Builder buildMeasureDialog(String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.tip_measure_dialog, null, false);

        return new AlertDialog.Builder(context)
                .setView(view);
    }

    /**
     * Asks for a keycode in a plain EditText. It is not stored in dialog, so dismiss and noDialog
     * ignore it.
     */
    public void alert_edit_dialog(){
        EditText et = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.tip_keycode))
                .setIcon(android.R.drawable.sym_def_app_icon)
                .setView(et)
                .setPositiveButton(context.getString(R.string.dialog_ok), null)
                .setNegativeButton(context.getString(R.string.Dialog_cancel), null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(TYPE_SYSTEM_ALERT);
        dialog.show();
        // The positive listener is set after show, replacing AlertDialog's own handling, which
        // would close the dialog even on empty input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keycode = et.getText().toString();
                // Empty or blank input keeps the dialog open and shows a hint toast; other input
                // closes it. The line after this block then toasts the raw text in both cases.
                if(keycode ==null || "".equals(keycode.trim())){
                    Toast.makeText(context, context.getString(R.string.tip_keycode), Toast.LENGTH_LONG).show();
                }else{
                //由于在 setPositiveButton上会设置dismiss，有些时候我们希望输入错误，不关闭窗口要接着输入时，可以在此处判断
                    dialog.dismiss();
                }
                Toast.makeText(context, et.getText().toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Shows a green confirmation toast on the handler's thread.
     * @param msg "message to show"
     */
    public void showGreenToast(String msg, int duration){
        handler.post(new Runnable() {
            @Override
            public void run() {
                TaostUtil.showToastOK(context,msg);
            }
        });
    }

    /**
     * Closes the tracked dialog if it is still showing. It always cancels the service's pending
     * auto-close, even when no dialog is open.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        service.cancelShowInfoClosingRunnable();
    }

    /**
     * True when nothing has been shown yet or the latest tracked dialog is closed. Dialogs not
     * held in the field are not considered.
     */
    public boolean noDialog() {
        return dialog == null || !dialog.isShowing();
    }

    /**
     * Progress dialog whose indicator bar grows to 860 px over the measuring duration, starting
     * when the dialog is shown.
     */
    private class MeasureDialog extends Dialog {
        ValueAnimator anim;

        public MeasureDialog(Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.tip_measure_dialog, null, false);
            // The root gets fixed 860 by 300 layout params; the indicator animates up to the same
            // 860 width.
            view.setLayoutParams(new ViewGroup.LayoutParams(860, 300));
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View indicator = view.findViewById(R.id.theIndicator);
            // The view has not been measured at this point, so getMeasuredWidth gives 0 and the
            // bar starts empty.
            anim = ValueAnimator.ofInt(indicator.getMeasuredWidth(), 860);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int animatedValue = (int)anim.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = indicator.getLayoutParams();
                    layoutParams.width = animatedValue;
                    indicator.setLayoutParams(layoutParams);
                }

            });
            setOnShowListener(dialogInterface -> {
                startAnimate();
            });
            setContentView(view);
        }

        private void startAnimate() {
            // MEASURING_DURATION is in seconds, so a value of 3 becomes a 3000 ms animation.
            anim.setDuration(Setting.MEASURING_DURATION*1000);
            anim.start();
        }
    }
    /**
     * Come-closer guide with a right bar and a left bar, whose widths follow the ratio of the
     * target distance to the current distance.
     */
    public class ComeCloserDialog extends Dialog{
        /**
         * Earliest time in ms for the next layout update. Starting at 0 lets the first call
         * through.
         */
        private long nextUpdateDistance = 0L;
        private final View vRight;
        private final View vLeft;
        private final RelativeLayout.LayoutParams lpRight;
        private final RelativeLayout.LayoutParams lpLeft;

        public ComeCloserDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.tip_closer, null, false);
            vRight = view.findViewById(R.id.closer_right);
            vLeft = view.findViewById(R.id.closer_left);
            lpRight = (RelativeLayout.LayoutParams) vRight.getLayoutParams();
            lpLeft = (RelativeLayout.LayoutParams) vLeft.getLayoutParams();
            setContentView(view);
        }
        public void updateDistance(float current, float target) {
            // Throttle layout updates to one every 100 ms
            if (System.currentTimeMillis()>nextUpdateDistance) {
                nextUpdateDistance = System.currentTimeMillis() + 100;
                // Example: current 60 and target 30 give ratio 0.5 and width 0.5*826/2 = 206.5,
                // truncated to 206 for each bar; current 30 with target 30 gives 413. With a
                // positive target, a current of 0 makes the ratio infinite and the cast gives
                // Integer.MAX_VALUE.
                float ratio = target/current;
                float width = ratio*826/2;
                Log.d("Width","Current:" + current + " target:"+target + "Ratio:"+ratio+" Width:"+width);
                // The widths are written into the shared params here but applied through the
                // handler, so the views change on its thread.
                lpRight.width = lpLeft.width = (int) width;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        vRight.setLayoutParams(lpRight);
                        vLeft.setLayoutParams(lpLeft);
                    }
                });
            }
        }
        }

}
