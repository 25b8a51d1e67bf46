package com.example.mobilewaitersl.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mobilewaitersl.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Static helpers that show alert dialogs on behalf of the caller's context.
 */
public class MessageDisplayer {

    /**
     * Displays a brief message.
     *
     * @param ctx         caller's context
     * @param title       title of the popup message
     * @param info        information to be displayed
     * @param btnName     name of the dismiss button
     */
    public static void displayMessage(final Context ctx,
                                      final String title,
                                      final String info,
                                      final String btnName) {
        // The button listener is empty. Clicking the button still closes the dialog, which is the
        // builder's default.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setMessage(info)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Displays a dialog warning message with vibration and blinking.
     *
     * @param ctx         caller's context
     * @param titlu       title of the popup message
     * @param mesaj       warning (error) message
     * @param info        information to be displayed
     * @param btnName     name of the dismiss button
     * @param cuAnimatie  true: blinking image in the dialog; false: static image
     * @param cuVibratie  true: periodic vibration; false: no vibration
     */
    public static void displayWarning(final Context ctx,
                                      final String titlu,
                                      final String mesaj,
                                      final String info,
                                      final String btnName,
                                      final boolean cuAnimatie,
                                      final boolean cuVibratie) {
        // The ctx must be an Activity, because the cast below needs it to inflate the layout.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        final Vibrator vibe = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // The timer exists only when cuVibratie is true. That is why both scheduling and
        // cancelling check the same flag.
        final Timer timer = cuVibratie ? new Timer() : null;
        final Activity act = (Activity) ctx;
        final View v = act.getLayoutInflater().inflate(R.layout.important_warning, null);
        builder.setView(v);

        builder.setTitle(titlu)
                .setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // This is the only place vibration stops, because the dialog
                                // cannot be cancelled any other way.
                                if (cuVibratie)
                                    timer.cancel();
                                dialog.dismiss();
                            }
                        }
                );

        // sageata cu exclamarea
        final TextView msgWarning = (TextView) v.findViewById(R.id.msgWarning);
        final TextView sugestiiWarning = (TextView) v.findViewById(R.id.sugestiiWarning);
        final ImageView image = (ImageView) v.findViewById(R.id.img_exclamation);
        // Fades alpha from 0 to 1 over 700 ms and repeats indefinitely, so the image blinks for as
        // long as it is shown.
        final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(700);
            fadeIn.setRepeatCount(Animation.INFINITE);
            msgWarning.setText(mesaj);
            sugestiiWarning.setText(info);
        if (cuAnimatie) {
            image.setAnimation(fadeIn);
            image.startAnimation(fadeIn);
        }

        final AlertDialog dialog = builder.create();
        // Back and outside taps are disabled so the button is the only exit. Otherwise the dialog
        // could close while the timer kept vibrating.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setSoftInputMode
                (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (cuVibratie) {
            // Runs on the Timer's own thread, not the UI thread. The pattern alternates off and on
            // times: 0 off, then four 40 ms pulses separated by 40 ms gaps. That is 320 ms in
            // total, which ends before the next 1000 ms tick. A repeat index of -1 plays it once
            // per tick.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    long[] patternAtentionare = {0, 40, 40, 40, 40, 40, 40, 40, 40};
                    vibe.vibrate(patternAtentionare, -1);
                }
            }, 0, 1000); // 0 inseamna fara INITIAL DELAY
        }
        dialog.show();
    }

}
