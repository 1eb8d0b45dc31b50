// Stand-in for the IndicatorSeekBar library, which no registry serves: a plain SeekBar whose
// progress changes reach listener method b.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    public interface c {
        void a(IndicatorSeekBar seekBar, int thumbPosition);

        void b(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser);

        void c(IndicatorSeekBar seekBar);

        void d(IndicatorSeekBar seekBar, int progress, String progressFloat, boolean fromUser);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(c listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.b(IndicatorSeekBar.this, progress, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
