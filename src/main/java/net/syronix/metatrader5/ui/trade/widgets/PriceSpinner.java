/*
 * A price field made of an inner AmountEdit with back and forward buttons that keep stepping the
 * value while held down. Pressing a button sets direction and posts repeatRunnable on a
 * main-thread Handler; the runnable steps the value and reposts itself with a shrinking delay.
 * Release, cancel, focus loss or detaching from the window clears direction and removes pending
 * posts, which ends the loop. The styled attributes are read twice: once before inflation to
 * choose the layout, then again to apply the hint to the inflated children. Value changes from the
 * edit are forwarded with the spinner as source, and the IME Next action moves focus to the view
 * named by nextFocusForwardId.
 */
package net.syronix.metatrader5.ui.trade.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.syronix.metatrader5_plus.R;

import unnamed.OnValueChangeListener;
import unnamed.RoundingUtils;

/**
 * Price input with back/forward buttons that repeat while held
 */
public class PriceSpinner extends FrameLayout implements View.OnFocusChangeListener, View.OnTouchListener {
    /**
     * Supplies a starting value when a button is pressed while the field reads zero, so stepping
     * begins from that value instead of from zero.
     */
    public interface InitValueProvider {
        double getInitialValue();
    }

    /**
     * -1 steps back, +1 steps forward and 0 stops. run checks it first, so setting 0 ends the loop
     * even when a tick is already posted.
     */
    private int direction = 0;
    /**
     * Zero marks the first tick of a press. It then becomes 300, 100 or 30 ms.
     */
    private int repeatDelay = 0;
    /**
     * Counts the ticks at 100 ms. It is reset on each press and whenever the pointer leaves the
     * button.
     */
    private long repeatCount = 0;
    private boolean pointerOutside = false;
    private AmountEdit amountEdit = null;
    private TextView hintView = null;
    private OnValueChangeListener valueChangeListener = null;
    /**
     * A weak reference, so the spinner does not keep the provider alive. The caller must hold it
     * elsewhere, or get() returns null and no starting value is applied.
     */
    private WeakReference<InitValueProvider> initValueProvider = null;
    /**
     * Bound to the main looper, so ticks run on the UI thread with the touch and focus callbacks
     * and share these fields without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable repeatRunnable = new Runnable() {
        private void scheduleNextTick() {
            handler.postDelayed(this, repeatDelay);
        }

        private void advanceRepeat() {
            // pointerOutside is set while the pointer is outside the held button. Ticks keep running
            // then but change nothing, so moving back in resumes stepping without a new ACTION_DOWN.
            if (!pointerOutside) {
                if (direction > 0) {
                    amountEdit.increment();
                } else {
                    amountEdit.decrement();
                }

            }

            // Acceleration schedule. The first tick steps at once and then waits 300 ms. The
            // second tick switches to 100 ms. After 35 ticks at 100 ms (about 3.5 s) the rate
            // becomes 30 ms. While pointerOutside is set, the delay is left alone.
            if (repeatDelay == 0) {
                repeatDelay = 300;
            } else if (!pointerOutside) {
                if (repeatDelay == 300) {
                    repeatDelay = 100;
                } else if (repeatDelay == 100 && ++repeatCount == 35) {
                    repeatDelay = 30;
                }
            }
        }

        @Override
        public void run() {
            // The tick steps the value and then reschedules itself with the delay it just updated.
            // That is why the first step happens right away and the second comes 300 ms later.
            if (direction != 0 && amountEdit != null) {
                advanceRepeat();
                scheduleNextTick();
            }
        }
    };

    /**
     * resolveLayout must run before initViews because it picks which layout gets inflated.
     * applyAttributes runs afterwards because it writes into the inflated children.
     */
    public PriceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, resolveLayout(context, attrs));
        applyAttributes(context, attrs);
    }

    public PriceSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, resolveLayout(context, attrs));
        applyAttributes(context, attrs);
    }

    /**
     * Looks the forward-focus id up from the root view, so the target can sit anywhere in the
     * window. It returns false when no view with that id exists, which leaves the editor action to
     * default handling.
     */
    private boolean focusNextField() {
        final View root = getRootView();
        if (root == null) {
            return false;
        }

        final View nextField = root.findViewById(getNextFocusForwardId());
        if (nextField == null) {
            return false;
        }

        nextField.requestFocus();
        return true;
    }

    private int resolveLayout(Context context, AttributeSet attrs) {
        // Read before inflation because showHintAsLabel picks the layout. applyAttributes
        // reads the same array again once the child views exist.
        TypedArray args = context.obtainStyledAttributes(attrs, R.styleable.PriceSpinner, 0, 0);
        boolean showHintAsLabel = args.getBoolean(R.styleable.PriceSpinner_showHintAsLabel, false);
        args.recycle();

        return showHintAsLabel ? R.layout.control_deviation : R.layout.control_price;
    }

    /**
     * Walks up the parents until one is not a View. Any ancestor that is INVISIBLE or GONE makes
     * the result false.
     */
    private boolean isVisibleInHierarchy() {
        View view = this;
        while (view != null) {
            if (view.getVisibility() != VISIBLE) {
                return false;
            }

            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }

        return true;
    }

    /**
     * The hint goes in one of two places: into the edit as its hint when showHintAsLabel is off,
     * or into the separate label, which is then shown and the edit left-aligned. The gravity
     * changes only when a hint string exists and the layout has a hint view.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray args = context.obtainStyledAttributes(attrs, R.styleable.PriceSpinner, 0, 0);
        try {
            String hintString = args.getString(R.styleable.PriceSpinner_android_hint);
            boolean showHintAsLabel = args.getBoolean(R.styleable.PriceSpinner_showHintAsLabel, false);

            // Hint shown inside the edit field
            if (amountEdit != null && hintString != null && !showHintAsLabel) {
                amountEdit.setHint(hintString);
            }

            // Hint shown as a separate label
            if (hintString != null && hintView != null) {
                if (showHintAsLabel) {
                    hintView.setText(hintString);
                    hintView.setVisibility(VISIBLE);

                    if (amountEdit != null) {
                        amountEdit.setGravity(Gravity.LEFT);
                    }
                } else {
                    if (amountEdit != null) {
                        amountEdit.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                }
            }
        } finally {
            args.recycle();
        }
    }

    /**
     * The layout must contain price_edit, because amountEdit is used without a null check right
     * after inflation. The hint, container and button views are optional.
     */
    private void initViews(final Context context, int layout) {
        // The spinner's own background is read before inflation. If one is set, it is moved onto
        // the inner root view further down, and the spinner itself is left without a background.
        Drawable background = getBackground();

        inflate(context, layout, this);

        amountEdit = findViewById(R.id.price_edit);
        amountEdit.setOnFocusChangeListener(this);
        amountEdit.setNegativeNumbersEnabled(true);
        // Re-sources change events so that listeners receive the spinner rather than the inner
        // edit.
        amountEdit.setOnAmountChangeListener(new OnValueChangeListener() {
            @Override
            public void onValueChanged(View view, double value) {
                if (valueChangeListener != null) {
                    valueChangeListener.onValueChanged(PriceSpinner.this, value);
                }
            }
        });

        hintView = findViewById(R.id.price_hint);
        if (hintView != null && amountEdit != null) {
            // Tapping the label focuses the edit and asks for the soft keyboard, so the label acts
            // as part of the input.
            hintView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    amountEdit.requestFocus();

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        View container = findViewById(R.id.container);
        if (container != null && amountEdit != null) {
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    amountEdit.requestFocus();

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        // Both buttons share onTouch. The view id decides the step direction there.
        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnTouchListener(this);
        }

        View forward = findViewById(R.id.forward);
        if (forward != null) {
            forward.setOnTouchListener(this);
        }

        // Move an own background to the inner root view
        if (background != null) {
            View root = findViewById(R.id.root);
            root.setBackgroundDrawable(background);
            setBackgroundDrawable(null);
            root.setNextFocusForwardId(R.id.tp);

        }

        // The spinner's nextFocusForwardId is copied to the edit. The IME shows a Next action only
        // when such an id is set.
        amountEdit.setNextFocusForwardId(getNextFocusForwardId());

        if (getNextFocusForwardId() != View.NO_ID) {
            amountEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        amountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only IME Next is handled, by moving focus forward. Every other action returns
                // false and keeps its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    return focusNextField();
                }

                return false;
            }
        });
    }

    /**
     * Unlike the other delegating methods, this one has no null guard and relies on amountEdit
     * having been found during construction.
     */
    public double getValueDouble() {
        return amountEdit.getValueDouble();
    }

    /**
     * Commits the edit's current value, the same step the spinner takes when the edit loses focus.
     */
    public void reset() {
        if (amountEdit != null) {
            amountEdit.commitValue();
        }
    }

    public void setMaxValueWithDigits(double value, int digits) {
        if (amountEdit != null) {
            amountEdit.setMaxValueWithDigits(value, digits);
        }
    }

    public void setStepValue(double value, int digits) {
        if (amountEdit != null) {
            // The step is rounded to the given number of digits before the edit receives it.
            amountEdit.setStep(RoundingUtils.round(value, digits));
        }
    }

    /**
     * Stops the repeat loop when the view leaves the window, so the main-thread handler does not
     * keep stepping a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        direction = 0;
        handler.removeCallbacks(repeatRunnable);
    }

    /**
     * Registered on the inner edit, so focus here means the edit's focus. Losing it commits the
     * value and stops any repeat. Gaining it while an ancestor is hidden passes focus straight on.
     */
    @Override
    public void onFocusChange(View view, boolean focus) {
        if (!focus) {
            if (amountEdit != null) {
                amountEdit.commitValue();
            }
            direction = 0;
            handler.removeCallbacks(repeatRunnable);
        } else {
            if (!isVisibleInHierarchy()) {
                // Hidden in the hierarchy: pass focus on to the next field
                focusNextField();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Masking drops the pointer-index bits, so multi-touch variants of an action compare equal
        // to the plain constants.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

        if (amountEdit == null) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Any view other than back counts as forward.
                direction = view.getId() == R.id.back ? -1 : 1;
                repeatDelay = 0;
                repeatCount = 0;
                pointerOutside = false;

                // If the field reads zero as a long when a press starts, it is first seeded from
                // the provider at the edit's current digits, so the first step starts from that
                // value.
                if (amountEdit.getValueLong() == 0 && initValueProvider != null) {
                    InitValueProvider provider = this.initValueProvider.get();
                    if (provider != null) {
                        amountEdit.setValueFromDouble(provider.getInitialValue(), amountEdit.getDigits());
                    }
                }

                // Posting instead of calling run directly makes the first step happen on the next
                // looper pass.
                handler.post(repeatRunnable);
                view.setPressed(true);
                // Returning true claims the gesture, so the MOVE, UP and CANCEL events for this
                // press arrive here too.
                return true;

            case MotionEvent.ACTION_MOVE:
                float x = motionEvent.getRawX();
                float y = motionEvent.getRawY();
                final int[] xy = new int[2];
                view.getLocationOnScreen(xy);

                // Raw screen coordinates are compared against the button's on-screen rectangle.
                // The comparisons are strict, so a point exactly on an edge counts as outside.
                if (x > xy[0] && y > xy[1] && x < xy[0] + view.getMeasuredWidth() && y < xy[1] + view.getMeasuredHeight()) {
                    if (pointerOutside) {
                        pointerOutside = false;
                        view.setPressed(true);
                    }
                } else {
                    if (!pointerOutside) {
                        pointerOutside = true;
                        // On leaving the button the tick rate drops back to 100 ms and the
                        // acceleration count restarts. When the pointer returns, stepping resumes
                        // at 100 ms and needs another 35 ticks to reach 30 ms.
                        repeatDelay = 100;
                        repeatCount = 0;
                        view.setPressed(false);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release or cancel stops the loop and clears the pressed look. Value changes made
                // during the press remain.
                direction = 0;
                handler.removeCallbacks(repeatRunnable);
                view.setPressed(false);
                return true;
        }

        return false;
    }

    public void setValueFromDouble(double value, int digits) {
        if (amountEdit != null) {
            amountEdit.setValueFromDouble(value, digits);
        }
    }

    public void setDeferCorrectEnabled(boolean enabled) {
        if (amountEdit != null) {
            amountEdit.setDeferCorrectEnabled(enabled);
        }
    }

    public void setDigits(int digits) {
        if (amountEdit != null) {
            amountEdit.setDigits(digits);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (amountEdit != null) {
            amountEdit.setEnabled(enabled);
        }

        View back = findViewById(R.id.back);
        if (back != null) {
            back.setEnabled(enabled);
        }

        View forward = findViewById(R.id.forward);
        if (forward != null) {
            forward.setEnabled(enabled);
        }
    }

    /**
     * Passing null stores a reference whose get() returns null, so no seeding happens on later
     * presses.
     */
    public void setInitValueProvider(InitValueProvider provider) {
        initValueProvider = new WeakReference<InitValueProvider>(provider);
    }

    public void setMaxValue(int value) {
        if (amountEdit != null) {
            amountEdit.setMaxValue(value);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        valueChangeListener = listener;
    }

    public void setStaticText(String text) {
        if (amountEdit != null) {
            amountEdit.setStaticText(text);
        }
    }

    public void setValue(int value) {
        if (amountEdit != null) {
            amountEdit.setValue(value);
        }
    }
}
