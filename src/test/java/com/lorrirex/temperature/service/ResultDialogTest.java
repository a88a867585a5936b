/*
 * Tests the result dialog that the service's DialogHandler shows and the form it posts. A
 * MockWebServer stands in for the upload URL: tests that post start it and write its URL into the
 * config, and every test starts the service in mode "2" before showing a result, either from a
 * serial frame or by calling the handler directly. The posted multipart body is parsed back into
 * name/value pairs, and sounds, toasts, dialogs and their self-closing timers are checked through
 * Robolectric shadows.
 */
package com.lorrirex.temperature.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorrirex.temperature.R;
import com.lorrirex.temperature.utils.AppHttpConsts;
import com.lorrirex.temperature.utils.TaostUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogTest extends KioskTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void answerOk() {
        // Queued before any test step, so the first upload gets an empty 200; a test may replace
        // the dispatcher to drop it.
        server.enqueue(new MockResponse());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String url() {
        // The query already holds p=1, so the QR text below is this URL with &a_1 and &a_4
        // appended.
        return server.url("/survey/mobile.php?p=1").toString();
    }

    private DialogHandler dialogs() {
        return ReflectionHelpers.getField(service, "dialog");
    }

    private Dialog showResult(String text, float temp) {
        // Calls the handler directly, so no frame or measurement is needed; idle runs the dialog's
        // creation on the main looper.
        dialogs().showMessageDialog(text, temp);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private Map<String, String> postedParts() throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        Map<String, String> parts = new LinkedHashMap<>();
        // Matches each multipart part: the quoted name from its header, any further header lines,
        // a blank line, then the value up to the next CR, so a value containing a CR would be cut
        // short.
        Matcher part = Pattern.compile("name=\"([^\"]+)\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n")
                .matcher(request.getBody().readUtf8());
        while (part.find())
            parts.put(part.group(1), part.group(2));
        return parts;
    }

    private boolean played(int sound) {
        // Reads the private SoundPool of service.sound and asks its shadow whether the resource
        // was played.
        SoundPool sounds = ReflectionHelpers.getField(service.sound, "sounds");
        return shadowOf(sounds).wasResourcePlayed(sound);
    }

    @Test
    public void aMeasuredResultShowsItsQrCodeAndPostsTheFormWithIc() throws Exception {
        server.start();
        writeConfig(url(), ",\"ic\":\"5\"");
        start("2");
        // Reads as 36.5 (see SerialModeTest); idling for one second, the MEASURING_DURATION set in
        // KioskTest, brings up the result.
        serial(0x5A, 0, 0, 0x05, 0, 0xA5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog result = ShadowDialog.getLatestDialog();

        assertEquals("36.5 ℃", ((TextView) result.findViewById(R.id.tv_message)).getText().toString());
        // bg_toast is the normal look; the fever test checks that 38 gets a different background.
        assertEquals(R.drawable.bg_toast,
                shadowOf(result.findViewById(R.id.temp_layout).getBackground()).getCreatedFromResId());
        assertTrue(played(R.raw.normal));
        Bitmap qr = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The bitmap's ARGB pixels feed ZXing's luminance source so the code can be decoded back
        // to text.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Field 1 (temperature) carries 36.5 and field 4 (keycode) carries K1, matching the field
        // numbers and keycode_value in writeConfig.
        assertEquals(url() + "&a_1=36.5&a_4=K1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // Shown because this config sets ic to 5.
        assertEquals(View.VISIBLE, result.findViewById(R.id.ic_group).getVisibility());

        type(result, R.id.recordName, "Ann");
        type(result, R.id.telephone, "0123");
        type(result, R.id.edt_ic, "A1");
        result.findViewById(R.id.btn_save_pop).performClick();

        Map<String, String> expected = new LinkedHashMap<>();
        // Field numbers come from the config: temperature 1, name 2, contact 3, keycode 4; each
        // answer a_N is paired with q_N = input_text.
        String[][] fields = {{"1", "36.5"}, {"2", "Ann"}, {"3", "0123"}, {"4", "K1"}};
        for (String[] f : fields)
            expected.put("a_" + f[0], f[1]);
        for (String[] f : fields)
            expected.put("q_" + f[0], "input_text");
        expected.put("a_5", "A1");
        expected.put("q_5", "input_text");
        // id_list runs from 0 to 5 with ic present; the fever test gets 0,1,2,3,4 without it. Map
        // equality ignores the order of the parts.
        expected.put("id_list", "0,1,2,3,4,5");
        assertEquals(expected, postedParts());
        waitFor(() -> ShadowToast.getLatestToast() != null && !result.isShowing());
        assertEquals("Done", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message)).getText());
    }

    @Test
    public void aFeverResultWithoutIcKeepsTheAlarmLookAndLeavesIcOut() throws Exception {
        server.start();
        writeConfig(url(), "");
        start("2");
        // 38 is above the config's highTemp of 37.8, so the fever look and the alarm apply.
        Dialog result = showResult("38", 38f);

        assertNotEquals(R.drawable.bg_toast,
                shadowOf(result.findViewById(R.id.temp_layout).getBackground()).getCreatedFromResId());
        assertTrue(played(R.raw.alarm));
        assertEquals(View.GONE, result.findViewById(R.id.ic_group).getVisibility());
        type(result, R.id.recordName, "Bo");
        type(result, R.id.telephone, "9");
        result.findViewById(R.id.btn_save_pop).performClick();

        Map<String, String> parts = postedParts();
        assertEquals("0,1,2,3,4", parts.get("id_list"));
        assertFalse(parts.containsKey("a_5"));
    }

    @Test
    public void saveNeedsANameAndATelephoneAndTheResultStillClosesByItself() throws Exception {
        server.start();
        writeConfig(url(), "");
        start("2");
        Dialog result = showResult("36.5", 36.5f);

        // Each empty field stops the save with its own toast, the name being checked first, and
        // nothing is posted.
        result.findViewById(R.id.btn_save_pop).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_input_name)));
        type(result, R.id.recordName, "Ann");
        result.findViewById(R.id.btn_save_pop).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_input_telephone)));
        assertEquals(0, server.getRequestCount());
        // Sixty seconds of looper time with no input close the result on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(result.isShowing());
    }

    /**
     * Compared by identity, so a second failure counts only once a new error dialog has replaced
     * the previous one.
     */
    private static boolean httpErrorAfter(AlertDialog previous) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && latest != previous
                && shadowOf(latest).getMessage().toString().startsWith("HTTP Error");
    }

    @Test
    public void aFailingOrUnreachableServerShowsTheHttpErrorAndKeepsTheResult() throws Exception {
        // A fresh dispatcher drops the 200 queued in answerOk, so the first save gets the 500.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        writeConfig(url(), "");
        start("2");
        Dialog result = showResult("36.5", 36.5f);
        type(result, R.id.recordName, "Ann");
        type(result, R.id.telephone, "0123");
        result.findViewById(R.id.btn_save_pop).performClick();
        waitFor(() -> httpErrorAfter(null));
        // The result stays open after a failed upload, ready for another save.
        assertTrue(result.isShowing());

        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        AppHttpConsts.URL_UPLOAD = "http://127.0.0.1:1/s.php?p=1"; // nothing listens there
        result.findViewById(R.id.btn_save_pop).performClick();
        waitFor(() -> httpErrorAfter(failed));
        assertTrue(result.isShowing());
    }

    @Test
    public void typingKeepsTheResultOpenUntilItClosesByItselfAndCancelClosesIt() {
        start("2");
        Dialog result = showResult("36.5", 36.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // One key press at 50 s keeps the dialog open at 100 s, past the 60 s that close an
        // untouched result, and it then closes within 11 s more.
        result.findViewById(R.id.recordName).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(result.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(result.isShowing());

        Dialog next = showResult("36.5", 36.5f);
        next.findViewById(R.id.btn_cancel_pop).performClick();
        idle();
        assertFalse(next.isShowing());
    }

    @Test
    public void theWarningClosesAfterFiveSecondsAndLeavesALaterDialogOpen() {
        start("2");
        dialogs().showDialog("hot");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.temp_warn), shadowOf(warning).getTitle().toString());
        assertTrue(warning.isShowing());
        Dialog result = showResult("36.5", 36.5f);
        // The warning closes by itself while the result shown after it stays open.
        waitFor(() -> !warning.isShowing());
        assertTrue(result.isShowing());
    }

    @Test
    public void theKeycodeDialogRefusesEmptyInput() {
        start("2");
        dialogs().alert_edit_dialog();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // An empty keycode leaves the dialog open with a tip_keycode toast; once text is entered,
        // the same button closes it.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(input.isShowing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_keycode)));

        ((EditText) shadowOf(input).getView()).setText("K9");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(input.isShowing());
    }

    @Test
    public void toastsAndQrCodeArguments() {
        start("2");
        dialogs().showGreenToast("Done", 1);
        idle();
        Toast green = ShadowToast.getLatestToast();
        assertEquals("Done", ((TextView) green.getView().findViewById(R.id.tv_message)).getText());

        // The last argument picks the length: 1 gives LENGTH_LONG and 0 gives LENGTH_SHORT.
        TaostUtil.showTextToas(app, "long", 1);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        TaostUtil.showTextToas(app, "short", 0);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("short", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message)).getText());

        // Empty content or a negative width yields null instead of a bitmap.
        assertNull(DialogHandler.createQRCodeBitmap("", 10, 10, "UTF-8", "H", "1", 0, -1));
        assertNull(DialogHandler.createQRCodeBitmap("x", -1, 10, "UTF-8", "H", "1", 0, -1));
    }
}
