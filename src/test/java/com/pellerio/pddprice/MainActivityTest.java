package com.pellerio.pddprice;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void opensWithItsCards() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        String screen = sb.toString();
        assertTrue(screen, screen.contains("界面主题"));
        assertTrue(screen, screen.contains("查库"));
        assertTrue(screen, screen.contains("打赏"));
    }
}
