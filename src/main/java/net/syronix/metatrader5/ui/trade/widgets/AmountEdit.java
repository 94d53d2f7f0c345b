/*
 * Keeps two numbers behind the text, value and beforeCorrect. On each user edit the watcher parses
 * the text into beforeCorrect, sets value to it or to its corrected form, and notifies the
 * listener. Every write of the field's own text goes through the updating flag so the watcher
 * ignores it. Stepping, commitValue and setValueFromDouble instead set both numbers to the
 * corrected result and then show it. The limit and step setters only take effect at the next
 * correction.
 */
package net.syronix.metatrader5.ui.trade.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.Formats;
import unnamed.OnValueChangeListener;
import unnamed.RoundingUtils;

/**
 * A number field with a number of decimals, a step and limits. Typed values are corrected to them
 * at once, or only on commit when correction is deferred; a zero value (nothing set) shows the hint.
 */
public class AmountEdit extends EditText {
    private OnValueChangeListener listener;
    private double value;
    private double beforeCorrect;
    private double minValue;
    /**
     * No upper limit until one is set; minValue starts at 0, so negatives are clipped to zero
     * unless they are enabled.
     */
    private double maxValue = Double.MAX_VALUE;
    private double step;
    private int digits;
    private boolean deferCorrect;
    /**
     * True while the field writes its own text, so the watcher does not take it for typing.
     */
    private boolean updating;

    public AmountEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setSingleLine(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (!updating) {
                    beforeCorrect = parse(text.toString());
                    // The text is not rewritten here, so the shown text can differ from value
                    // until show runs.
                    value = deferCorrect ? beforeCorrect : correct(beforeCorrect);
                    notifyValue();
                }
            }
        });
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            // Empty or unparsable text counts as 0, which the field treats as nothing set.
            return 0;
        }
    }

    /** Within the limits, on the step, rounded to the digits; zero stays when it is allowed. */
    private double correct(double number) {
        // 0 skips the step and limits only when minValue allows it; with min 0.01, a 0 becomes
        // 0.01. Example: step 0.01, min 0.01, input 0.034, 0.034 / 0.01 rounds to 3, giving 0.03
        // inside the limits.
        if (number != 0 || minValue > 0) {
            if (step > 0) {
                number = Math.round(number / step) * step;
            }
            number = Math.max(minValue, Math.min(maxValue, number));
        }
        return RoundingUtils.round(number, digits);
    }

    private void show() {
        updating = true;
        // 0 is shown as empty text so the hint appears.
        setText(value == 0 ? "" : Formats.formatDouble(value, digits));
        updating = false;
    }

    private void notifyValue() {
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
    }

    private void stepBy(int direction) {
        // Without a step the value moves one unit of the last digit (digits 2 gives 0.01); the
        // result is corrected, so the limits hold.
        value = beforeCorrect = correct(value + direction * (step > 0 ? step : Math.pow(10, -digits)));
        show();
        notifyValue();
    }

    public void increment() {
        stepBy(1);
    }

    public void decrement() {
        stepBy(-1);
    }

    /** Corrects the typed value, shows it and tells the listener. */
    public void commitValue() {
        // Parses the text again rather than using value, which holds the uncorrected number when
        // correction is deferred.
        value = beforeCorrect = correct(parse(getText().toString()));
        show();
        notifyValue();
    }

    public void setValueFromDouble(double number, int digits) {
        this.digits = digits;
        // The digits are set first so rounding uses them; the listener is not notified.
        value = beforeCorrect = correct(number);
        show();
    }

    public void setValue(int number) {
        setValueFromDouble(number, digits);
    }

    /** The largest value, with the digits it is shown with. */
    public void setMaxValueWithDigits(double max, int digits) {
        this.digits = digits;
        // Only stores the limit; the current value is not corrected again until the next edit,
        // step or commit.
        maxValue = max;
    }

    public void setMaxValue(double max) {
        maxValue = max;
    }

    public void setMinValue(double min) {
        minValue = min;
    }

    public void setStep(double step) {
        this.step = step;
    }

    public void setDigits(int digits) {
        this.digits = digits;
        // Redraws the current value with the new digit count without correcting it.
        show();
    }

    public int getDigits() {
        return digits;
    }

    public double getValueDouble() {
        return value;
    }

    /** The value in units of its last digit. */
    public long getValueLong() {
        // Example: value 1.25 with digits 2 gives 125.
        return Math.round(value * Math.pow(10, digits));
    }

    /** The value as typed, before the correction. */
    public double getBeforeCorrect() {
        return beforeCorrect;
    }

    public void setStaticText(String text) {
        updating = true;
        // Bypasses the watcher, so value and beforeCorrect keep their last numbers.
        setText(text);
        updating = false;
    }

    public void setNegativeNumbersEnabled(boolean enabled) {
        // Disabling puts the lower limit back to 0; enabling removes it.
        minValue = enabled ? -Double.MAX_VALUE : 0;
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | (enabled ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
    }

    public void setDeferCorrectEnabled(boolean enabled) {
        deferCorrect = enabled;
    }

    public void setOnAmountChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }
}
