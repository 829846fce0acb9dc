/*
 * Checks under Robolectric that the scanner activity builds a layout whose root's first child is a
 * text view titled Image Scanner, and that an ACTION_OUTSIDE touch does not make it start
 * finishing.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scanner screen opens with its layout and stays open on a touch outside. */
@RunWith(RobolectricTestRunner.class)
public class ImageScannerActivityTest {

    @Test
    public void opensItsScreenAndStaysOpenOnTouchOutside() {
        ImageScannerActivity activity = Robolectric.buildActivity(ImageScannerActivity.class).setup().get();
        // The content frame's first child is the inflated layout root, and that root's first child
        // is expected to be the title TextView.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Image Scanner", ((TextView) screen.getChildAt(0)).getText().toString());

        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(activity.isFinishing());
    }
}
