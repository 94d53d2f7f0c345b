package net.syronix.metatrader5.ui.trade.widgets;

import android.content.Context;
import android.util.AttributeSet;

import net.syronix.metatrader5_plus.R;

import unnamed.VolumeUtils;

/** The volume field: a spinner of lots, taking and giving volumes in VolumeUtils units. */
public class AmountSpinner extends PriceSpinner {
    public AmountSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        edit().setNegativeNumbersEnabled(false);
    }

    private AmountEdit edit() {
        return findViewById(R.id.price_edit);
    }

    public void setValue(long volume) {
        edit().setValueFromDouble(VolumeUtils.toDouble(volume), edit().getDigits());
    }

    public void setMaxValue(long volume) {
        edit().setMaxValue(VolumeUtils.toDouble(volume));
    }

    public void setMinValue(long volume) {
        edit().setMinValue(VolumeUtils.toDouble(volume));
    }

    /** The volume step; the field shows as many decimals as the step needs. */
    public void setStep(long volume) {
        int digits = 0;
        for (long unit = VolumeUtils.LOT; unit > volume && digits < 8; unit /= 10) {
            digits++;
        }
        edit().setDigits(digits);
        edit().setStep(VolumeUtils.toDouble(volume));
    }

    public long getValue() {
        return VolumeUtils.roundVolume(edit().getValueDouble());
    }

    public long getBeforeCorrect() {
        return VolumeUtils.roundVolume(edit().getBeforeCorrect());
    }
}
