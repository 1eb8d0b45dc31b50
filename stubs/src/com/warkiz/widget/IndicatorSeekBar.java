// Stand-in for the IndicatorSeekBar library, which no registry serves: a plain SeekBar whose
// progress changes reach onProgressChanged.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    public interface OnSeekBarChangeListener {
        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);

        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUser);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progressFloat gets the same int value, so it never carries a fraction as the
                // library's does.
                listener.onProgressChanged(IndicatorSeekBar.this, progress, progress, fromUser);
            }

            // Touch start, touch stop and section changes never reach the listener here, though
            // the library reports them.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
