/*
 * Intercepts taps on a TextView's text. On a finger lift it finds the character under the touch,
 * and if a URLSpan covers it, starts an ACTION_VIEW activity for that URL; other events go to
 * LinkMovementMethod.
 */
package com.zalvavik.fudtime.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens a tapped link of a text bubble in the app that views it.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
    private final Context context;

    private CustomLinkMovementMethod(Context context) {
        this.context = context;
    }

    /**
     * Returns a new instance on each call, holding the given context, which it later uses to start
     * activities and show toasts.
     */
    public static MovementMethod getInstance(Context context) {
        return new CustomLinkMovementMethod(context);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Converts the touch point to layout coordinates, e.g. a tap at x=50 with 10 px left
            // padding and no scroll gives x=40 inside the text layout.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL())));
                } catch (ActivityNotFoundException e) {
                    // When no app can view the link, the URL is shown in a short toast instead,
                    // and the tap still counts as handled.
                    Toast.makeText(context, links[0].getURL(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        // Touches other than a lift, and lifts that hit no link, fall through to the standard link
        // handling.
        return super.onTouchEvent(widget, buffer, event);
    }
}
