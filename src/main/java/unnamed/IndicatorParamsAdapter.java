/*
 * Builds the rows of an editable list for one indicator's settings and writes the edits back into
 * the shared IndicatorInfo. Row positions follow a fixed layout: parameters, graph styles,
 * optional levels, then time frames. getItemViewType derives each row's kind from that layout, and
 * getView binds the matching control while recording it in rowViews by position. refreshValues
 * reloads those recorded controls from the info, and saveValues reads them back through the
 * ParamProvider. Picker dialogs and the time-frame dialog change the info directly and then
 * invalidate or relabel the rows they affect.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5.types.IndicatorInfo;
import net.syronix.metatrader5.ui.indicators.view.LineStyleView;
import net.syronix.metatrader5_plus.R;

/**
 * A list adapter whose rows are computed from ParamProvider counts, not stored items, so getItem
 * and getItemId carry no data. All state lives in the IndicatorInfo and in the controls it has
 * bound.
 */
public class IndicatorParamsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final ParamProvider params;
    private final IndicatorInfo info;
    /**
     * Built once in the constructor and used only to map a selected position to an ApplyOption.
     * Each bound apply row gets its own fresh adapter instance, so this one is never attached to a
     * spinner.
     */
    private final BaseAdapter applyAdapter;
    private final FragmentManager fragmentManager;
    /**
     * Indexed by adapter position. An entry holds the control bound for that row: EditText,
     * CheckBox, Spinner, TextView, LineStyleView, or an Object[] pair of Spinner and LineStyleView
     * for style rows. The entry is null if the row was never bound or its view was recycled for
     * another row.
     */
    private final ArrayList<Object> rowViews = new ArrayList<>();
    private ChangeListener listener;
    /**
     * Receives the period list on OK in the time-frame dialog and on every refresh of a
     * time-frames row.
     */
    private PeriodsCallback<int[]> periodsListener;
    /**
     * Runs parallel to TimeFrames.values: entry j is true when TimeFrames.values[j] is checked in
     * the dialog.
     */
    private boolean[] selectedPeriods = new boolean[TimeFrames.values.length];

    public interface ChangeListener {
        void onInfoChanged(IndicatorInfo info);
    }

    public IndicatorParamsAdapter(Context ctx, IndicatorInfo inf, ParamProvider prov, FragmentManager manager) {
        super();
        context = ctx;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        info = inf;
        params = prov;
        applyAdapter = createApplySpinnerAdapter(ctx, inf);
        fragmentManager = manager;
        // Must run after info is assigned, because it reads info.periods to seed the dialog's
        // check state.
        initSelectedPeriods();
    }

    /**
     * Supplies the parameter and graph data shown by the adapter. The adapter passes indexes
     * derived from row positions: position minus one for parameter rows, and position minus the
     * header rows for style rows.
     */
    public interface ParamProvider {
        int getSelection(int index, IndicatorInfo info);

        int getFlag(int index, IndicatorInfo info);

        int getCount();

        boolean hasObjectsRow();

        int getType(int index);

        int getGraphCount(IndicatorInfo info);

        String getParamText(int index, IndicatorInfo info);

        IndicatorInfo.GraphInfo getGraphInfo(int index, IndicatorInfo info);

        void setParam(int index, Object value, IndicatorInfo info);

        void setGraphInfo(int index, IndicatorInfo info, IndicatorInfo.GraphInfo graph);

        int getParamName(int index);

        MetaTraderSpinner.Adapter<?> createSpinnerAdapter(int index);

        String getColorText(Context ctx, int index);
    }

    /**
     * One choice of the price-source spinner, pairing the numeric value stored in info.apply with
     * its display label.
     */
    public static class ApplyOption {
        public final int value;
        public final String label;

        private ApplyOption(int value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Two rows, the objects header and the levels button, or none at all.
     */
    private int getObjectsRowCount() {
        return params.hasObjectsRow() ? 2 : 0;
    }

    private int getStylesRowCount() {
        // One header plus one row per graph. This is never empty, so the styles header is always
        // shown.
        return params.getGraphCount(info) + 1;
    }

    /**
     * Linear search for the option whose value equals info.apply. It returns -1 when no option
     * matches, for example a value of 9 when the adapter was built without the base-indicator
     * option.
     */
    public static int findApplyPosition(BaseAdapter adapter, IndicatorInfo info) {
        int position = -1;
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            ApplyOption option = (ApplyOption) adapter.getItem(i);
            if (option.value == info.apply) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Unlike findApplyPosition, this method never fails to find an option. If info.apply matches
     * nothing, it resets info.apply to the first option's value (close), so a later
     * findApplyPosition on an adapter with the same options finds position 0.
     */
    private ApplyOption findSelectedApply() {
        final int count = applyAdapter.getCount();
        for (int i = 0; i < count; i++) {
            ApplyOption item = (ApplyOption) applyAdapter.getItem(i);
            if (item.value == info.apply) {
                return item;
            }
        }
        ApplyOption item = (ApplyOption) applyAdapter.getItem(0);
        info.apply = item.value;
        return item;
    }

    private int getExtraRowCount() {
        return 2;
    }

    /**
     * The parameter section is the header plus one row per parameter, or nothing when there are no
     * parameters. Example: 3 parameters give 4 rows, and 0 parameters give 0.
     */
    private int getParamsRowCount() {
        int count = params.getCount();
        return count > 0 ? count + 1 : count;
    }

    @Override
    public int getCount() {
        // The final term is always 2, the time-frames header and its button, so the list ends with
        // that section.
        return getParamsRowCount() + getStylesRowCount() + getObjectsRowCount() + getExtraRowCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Row layout, in order: a parameter header plus one row per parameter (omitted entirely when
     * there are none), a styles header plus one line-style row per graph, an optional objects
     * header plus levels button, then a time-frames header plus button. Example: 3 params, 2
     * graphs, objects shown gives 4 + 3 + 2 + 2 = 11 rows; position 7 is the objects header, 8 the
     * levels button, 9 the time-frames header and 10 its button.
     */
    @Override
    public int getItemViewType(int position) {
        // 0 - section header, 3 - line style row, 9 - levels button, 10 - time frames button
        if (getParamsRowCount() > 0) {
            // Position 0 is the parameter header. After the decrement, position counts parameters
            // from 0, so the provider's getType decides which control kind a parameter row uses.
            if (position == 0) return 0;
            position--;
            if (position < params.getCount()) {
                return params.getType(position);
            }
            position -= params.getCount();
        }
        if (getStylesRowCount() > 0) {
            if (position == 0) return 0;
            if (position < getStylesRowCount()) return 3;
            position -= getStylesRowCount();
        }
        // Now relative to the end of the styles. Offset 0 is the objects header, or the
        // time-frames header if there are no objects. Offset 1 is the levels button when objects
        // exist, otherwise the time-frames button. Offset 2 is the time-frames header after
        // objects, and offset 3 is its button.
        if (position != 0 && position != 2) {
            if (getObjectsRowCount() > 0 && position == 1) {
                return 9;
            }
            return 10;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int param;
        Resources res;
        final int type = getItemViewType(position);

        // Grows the list with nulls so rowViews.set(position, ...) below is always in range,
        // however far the list has scrolled.
        while (rowViews.size() <= position) {
            rowViews.add(null);
        }
        // A recycled row view now shows this row, so the row it was built for no longer owns its
        // controls. The view's tag holds the position it was last built for.
        if (convertView != null && convertView.getTag() instanceof Integer) {
            rowViews.set((Integer) convertView.getTag(), null);
        }

        // Type values: 0 header, 1 and 2 integer text, 3 line style, 4 apply spinner, 5 provider
        // spinner, 6 decimal text, 7 check box, 8 color, 9 levels button, 10 time frames button.
        switch (type) {
            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.control_list_title, parent, false);
                    convertView.setBackgroundColor(inflater.getContext().getResources().getColor(R.color.list_header_normal));
                }

                TextView header = convertView.findViewById(R.id.title);
                if (null != header && null != (res = convertView.getResources())) {
                    try {
                        int id;
                        // Chooses the header text from the position using the same section sizes
                        // as getItemViewType. Example with 3 parameters and 2 graphs: 0 gives
                        // params, 4 gives styles, 7 gives objects_level, and 9 gives time_frames.
                        if (position == 0 && getParamsRowCount() > 0)
                            id = R.string.params;
                        else if (position < getParamsRowCount() + getStylesRowCount())
                            id = R.string.styles;
                        else if (getObjectsRowCount() > 0 && position == getParamsRowCount() + getStylesRowCount())
                            id = R.string.objects_level;
                        else {
                            id = R.string.time_frames;
                        }
                        // A missing string resource is swallowed, which leaves the header with
                        // whatever text the recycled view already had.
                        header.setText(res.getString(id).toUpperCase());
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
                break;
            case 3:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.param_line, parent, false);

                // Converts the position into a graph index by skipping the parameter rows and the
                // styles header. Example: with 3 parameters (4 rows), position 5 is graph 0 and
                // position 6 is graph 1.
                param = position - 1 - getParamsRowCount();
                IndicatorInfo.GraphInfo graph = params.getGraphInfo(param, info);
                if (graph == null) break;

                LineStyleView line = convertView.findViewById(R.id.param_line);
                if (line != null) {
                    line.setColor(graph.colors[0]);
                    line.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onWidthClick(position);
                        }
                    });
                }

                Spinner spin = convertView.findViewById(R.id.param_value);
                if (spin != null) {
                    MetaTraderSpinner.Adapter<?> adapter = createWidthSpinnerAdapter(context);
                    adapter.setTitleText(params.getColorText(inflater.getContext(), param));
                    spin.setAdapter(adapter);
                    // The width spinner lists 1 to 4 pixels, so a width of w is shown at index w -
                    // 1. Example: width 2 selects index 1.
                    spin.setSelection(graph.width - 1);
                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // Converts the spinner index back to a pixel width. onWidthSelected
                            // ignores it when it equals the stored width, so the initial
                            // setSelection does not cause a write.
                            onWidthSelected(position, pos + 1);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                Object[] group = {spin, line};
                // Line-style rows store both the spinner and the line as a pair, so refresh and
                // save can handle width and color together.
                rowViews.set(position, group);
                break;
            case 1:
            case 2:
            case 6:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.param_text, parent, false);

                EditText text = convertView.findViewById(R.id.param_value);
                if (text != null) {
                    // Every text parameter accepts digits only. Type 6 also allows a decimal point
                    // and type 2 a sign, which matches how saveValues parses them with parseDouble
                    // or parseInt.
                    int input = InputType.TYPE_CLASS_NUMBER;
                    if (type == 6) {
                        input |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    }
                    if (type == 2) {
                        input |= InputType.TYPE_NUMBER_FLAG_SIGNED;
                    }
                    text.setInputType(input);
                    text.setText(params.getParamText(position - 1, info));
                }

                TextView title = convertView.findViewById(R.id.param_title);
                if (title != null) {
                    title.setText(params.getParamName(position - 1));
                    // Touching the label moves focus to the value field and opens the soft
                    // keyboard. Returning false lets the touch continue to normal handling.
                    title.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (text != null) {
                                text.requestFocus();
                                InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) imm.showSoftInput(text, 0);
                            }
                            return false;
                        }
                    });
                }
                rowViews.set(position, text);
                break;
            case 7:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.param_check, parent, false);

                final CheckBox check = convertView.findViewById(R.id.check);
                if (check != null) {
                    check.setChecked(params.getFlag(position - 1, info) != 0);
                }
                TextView titleCheck = convertView.findViewById(R.id.param_title);
                if (titleCheck != null) {
                    titleCheck.setText(params.getParamName(position - 1));
                    // Tapping the label toggles the check box. The new state reaches the info only
                    // when saveValues runs.
                    titleCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (check != null) {
                                check.setChecked(!check.isChecked());
                            }
                        }
                    });
                }

                rowViews.set(position, check);
                break;
            case 8:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.param_color, parent, false);

                TextView colorValue = convertView.findViewById(R.id.param_value);
                if (colorValue != null) {
                    colorValue.setText(params.getColorText(context, position - 1));
                }
                // Color rows look up the graph by position - 1, the same index used for their text
                // and name.
                IndicatorInfo.GraphInfo colorGraph = params.getGraphInfo(position - 1, info);
                if (colorGraph == null) {
                    break;
                }
                LineStyleView colorLine = convertView.findViewById(R.id.param_line);
                if (colorLine != null) {
                    colorLine.setColor(colorGraph.colors[0]);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onColorClick( position);
                        }
                    });
                }
                rowViews.set(position, colorLine);
                break;
            case 9:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.record_levels_button, parent, false);

                TextView tvLevels = convertView.findViewById(R.id.hint);
                if (tvLevels != null) {
                    final StringBuilder builder = new StringBuilder();
                    // Joins the formatted levels with ", " and skips null entries, giving a hint
                    // such as "30, 70".
                    for (int i = 0; i < info.levels.size(); i++) {
                        IndicatorInfo.LevelInfo levelInfo = info.levels.get(i);
                        if (levelInfo != null) {
                            if (i > 0) builder.append(", ");
                            builder.append(TradeFormatter.formatLevel(levelInfo.level, 6, true));
                        }
                    }
                    tvLevels.setText(builder.toString());
                }
                // Tapping the levels row only notifies the change listener with the current info.
                // Any editing of the levels happens in that listener.
                convertView.setOnClickListener(this::onLevelsClick);
                rowViews.set(position, tvLevels);
                break;
            case 10:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.record_levels_button, parent, false);
                TextView titleButton = convertView.findViewById(R.id.param_title);
                if (titleButton != null) {
                    titleButton.setText(R.string.time_frames);
                }
                TextView tvPeriods = convertView.findViewById(R.id.hint);
                if (tvPeriods != null) {
                    // The click listener captures this row's hint view, so confirming the dialog
                    // relabels exactly this row.
                    convertView.setOnClickListener(v -> onTimeFramesClick(tvPeriods, v));
                    tvPeriods.setText(getPeriodsText());
                    rowViews.set(position, tvPeriods);
                }
                break;
            case 4:
            case 5:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.param_spinner, parent, false);

                Spinner spinner = convertView.findViewById(R.id.param_value);
                if (spinner != null) {
                    // Type 5 uses a spinner adapter from the provider, selected at the provider's
                    // stored index. Type 4 is the price-source choice.
                    if (type == 5) {
                        param = position - 1;
                        MetaTraderSpinner.Adapter<?> adapter = params.createSpinnerAdapter(param);
                        adapter.setTitle(params.getParamName(param));
                        spinner.setAdapter(adapter);
                        spinner.setSelection(params.getSelection(param, info));
                    } else {
                        // Called before findApplyPosition so that an unmatched info.apply is first
                        // reset to close. The lookup then finds a valid position instead of -1.
                        ApplyOption apply = findSelectedApply();
                        MetaTraderSpinner.Adapter<?> adapterApply = createApplySpinnerAdapter(context, info);
                        adapterApply.setTitle(params.getParamName(position - 1));
                        int selection = findApplyPosition(adapterApply, info);
                        if (apply != null) {
                            spinner.setAdapter(adapterApply);
                            spinner.setSelection(selection);
                        }
                    }
                }
                rowViews.set(position, spinner);
        }
        if (convertView != null) {
            // Stores the position this view now shows. If the list later recycles the view for
            // another row, the recycling check in getView clears this position's entry in
            // rowViews.
            convertView.setTag(position);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Type values run from 0 to 10, so the list needs 11 recycling pools to keep view kinds
        // apart.
        return 11;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only section headers are disabled. Every control row and button row stays clickable.
        return getItemViewType(position) != 0;
    }

    /**
     * Pushes the values held in info back into the currently bound controls, using the same
     * position-to-index mapping as getView. It reads only from info and the provider and never
     * from the controls. A control of an unexpected class ends the whole refresh, not just that
     * row.
     */
    public void refreshValues() {
        for (int i = 0; i < rowViews.size(); i++) {
            final int type = getItemViewType(i);
            final Object row = rowViews.get(i);
            if (row == null) continue;

            if (type == 6) {
                if (!(row instanceof EditText)) return;
                EditText text = (EditText) row;
                text.setText(params.getParamText(i - 1, info));
            } else if (type == 1 || type == 2) {
                if (!(row instanceof EditText)) return;
                EditText text = (EditText) row;
                text.setText(params.getParamText(i - 1, info));
            } else if (type == 7) {
                if (!(row instanceof CheckBox)) return;
                CheckBox check = (CheckBox) row;
                check.setChecked(params.getFlag(i - 1, info) != 0);
            } else if (type == 5) {
                if (!(row instanceof Spinner)) return;
                Spinner spinner = (Spinner) row;
                spinner.setSelection(params.getSelection(i - 1, info));
            } else if (type == 4) {
                if (!(row instanceof Spinner)) return;
                Spinner spinner = (Spinner) row;
                spinner.setSelection(findApplyPosition((BaseAdapter) spinner.getAdapter(), info));
            } else if (type == 3) {
                if (!(row instanceof Object[])) return;
                Object[] group = (Object[]) row;
                if (!(group[0] instanceof Spinner)) return;
                if (!(group[1] instanceof LineStyleView)) return;
                Spinner spinner = (Spinner) group[0];
                LineStyleView style = (LineStyleView) group[1];
                // Same graph index formula as in getView: position minus one minus the parameter
                // rows.
                int param = i - 1 - getParamsRowCount();

                IndicatorInfo.GraphInfo graph = params.getGraphInfo(param, info);
                if (graph != null) {
                    spinner.setSelection(graph.width - 1);
                    style.setColor(graph.colors[0]);
                }
            } else if (type == 8) {
                if (row instanceof LineStyleView) {
                    LineStyleView colorStyle = (LineStyleView) row;
                    IndicatorInfo.GraphInfo graph = params.getGraphInfo(i - 1, info);
                    if (graph != null) {
                        colorStyle.setColor(graph.colors[0]);
                    }
                }
            } else if (type == 9) {
                if (row instanceof TextView) {
                    TextView levels = (TextView) row;
                    if (info.levels != null) {
                        final StringBuilder builder = new StringBuilder();
                        for (int j = 0; j < info.levels.size(); j++) {
                            IndicatorInfo.LevelInfo levelInfo = info.levels.get(j);
                            if (levelInfo != null) {
                                if (j > 0) builder.append(", ");
                                builder.append(TradeFormatter.formatLevel(levelInfo.level, 6, true));
                            }
                        }
                        levels.setText(builder.toString());
                    }
                }
            } else if (type == 10) {
                // Refreshing a time-frames row takes the selection back from info.periods and
                // reports it to the periods callback.
                initSelectedPeriods();
                if (periodsListener != null) {
                    periodsListener.onPeriodsChanged(collectSelectedPeriods());
                }
                if (row instanceof TextView) {
                    TextView tvPeriods = (TextView) row;
                    tvPeriods.setText(getPeriodsText());
                }
            }
        }
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setPeriodsCallback(PeriodsCallback<int[]> callback) {
        this.periodsListener = callback;
    }

    public void notifyChangeListener() {
        ChangeListener l = listener;
        if (l != null) l.onInfoChanged(info);
    }

    /**
     * Stores the width and color into the graph first and only then updates the row's controls.
     * The info therefore changes even when the row is no longer bound. Position 0 is always a
     * header and is ignored.
     */
    public void applyWidthAndColor(int position, int width, int color) {
        if (position == 0) return;
        Object row = rowViews.get(position);
        // Equals position - 1 - getParamsRowCount(), the graph index used elsewhere. Example: with
        // 4 parameter rows, position 6 gives graph 1.
        int index = position - (getParamsRowCount() + 1);
        IndicatorInfo.GraphInfo graph = params.getGraphInfo(index, info);
        graph.width = width;
        graph.colors[0] = color;
        params.setGraphInfo(index, info, graph);

        if (!(row instanceof Object[])) return;
        Object[] group = (Object[]) row;
        if (group.length != 2) return;
        if (!(group[0] instanceof Spinner)) return;
        if (!(group[1] instanceof LineStyleView)) return;

        Spinner spinner = (Spinner) group[0];
        LineStyleView style = (LineStyleView) group[1];
        spinner.setSelection(width - 1);
        style.setColor(graph.colors[0]);
        // Forces every visible row to be rebuilt, so other rows that show the same graph redraw
        // too.
        notifyDataSetInvalidated();
    }

    /**
     * Copies control values back into info. The param counter advances once for every non-header
     * row, bound or not, so for parameter rows it equals position - 1. Values are written through
     * setParam only for text, check box and provider-spinner rows. Style and color rows write
     * through setGraphInfo, and the apply row writes info.apply directly. A control of an
     * unexpected class stops the save at that row.
     */
    public void saveValues() {
        Object row;
        int param = 0;
        for (int i = 0; i < rowViews.size(); i++) {
            Number value = null;
            final int type = getItemViewType(i);
            row = rowViews.get(i);
            if (row == null) {
                // A row without controls still takes its parameter index.
                if (type != 0) param++;
                continue;
            }
            // extract current values from controls
            if (type == 6) {
                try {
                    if (!(row instanceof EditText)) return;
                    EditText text = (EditText) row;
                    // An empty or unparsable field is saved as 0 rather than left unchanged.
                    // Example: clearing a period field stores 0.
                    value = Double.parseDouble(text.getText().toString());
                } catch (NumberFormatException ignored) {
                    value = 0d;
                }
            } else if (type == 1 || type == 2) {
                try {
                    if (!(row instanceof EditText)) return;
                    EditText text = (EditText) row;
                    value = Integer.parseInt(text.getText().toString());
                } catch (NumberFormatException ignored) {
                    value = 0;
                }
            } else if (type == 7) {
                if (!(row instanceof CheckBox)) return;
                CheckBox check = (CheckBox) row;
                value = check.isChecked() ? 1 : 0;
            } else if (type == 5) {
                if (!(row instanceof Spinner)) return;
                Spinner spinner = (Spinner) row;
                // The selected item id becomes the parameter value. For a list adapter whose ids
                // equal positions, this is the selected index.
                value = (int) spinner.getSelectedItemId();
            } else if (type == 4) {
                if (!(row instanceof Spinner)) return;
                Spinner spinner = (Spinner) row;
                // The selected id is treated as a position in applyAdapter. Because every apply
                // adapter is built from the same info, the option order matches the spinner's
                // list.
                int pos = (int) spinner.getSelectedItemId();
                ApplyOption option = (ApplyOption) applyAdapter.getItem(pos);
                info.apply = option.value;
            } else if (type == 3) {
                if (!(row instanceof Object[])) return;
                Object[] group = (Object[]) row;
                if (!(group[0] instanceof Spinner)) return;
                if (!(group[1] instanceof LineStyleView)) return;
                Spinner spinner = (Spinner) group[0];
                LineStyleView line = (LineStyleView) group[1];
                int idx = i - 1 - getParamsRowCount();
                IndicatorInfo.GraphInfo graph = params.getGraphInfo(idx, info);
                if (graph != null) {
                    // The spinner index plus one is the pixel width, the inverse of the width - 1
                    // selection in getView.
                    graph.width = (int) spinner.getSelectedItemId() + 1;
                    graph.colors[0] = line.getColor();
                    // save graphInfo
                    params.setGraphInfo(idx, info, graph);
                }
            } else if (type == 8) {
                if (row instanceof LineStyleView) {
                    LineStyleView colorStyle = (LineStyleView) row;
                    IndicatorInfo.GraphInfo graph = params.getGraphInfo(i - 1, info);
                    if (graph != null) {
                        graph.colors[0] = colorStyle.getColor();
                        params.setGraphInfo(i - 1, info, graph);
                    }
                }
            }

            if (value != null) {
                // Only rows that produced a number reach setParam. Style, color, apply and levels
                // rows still advance param below.
                params.setParam(param, value, info);
            }

            if (type != 0) {
                param++;
            }
        }
    }

    /**
     * Opens the value picker seeded with the current color. The chosen value is routed to
     * onColorPicked for this row position.
     */
    public void showColorPicker(final int position, int color) {
        final ValuePickerDialog dialog = new ValuePickerDialog();
        dialog.setValue(color);
        // The listener is attached after show. It is only invoked when a value is picked, which
        // cannot happen before the dialog is displayed.
        dialog.show(fragmentManager, "");
        dialog.setOnValueSelectedListener(value -> onColorPicked(position, dialog, value));
    }

    /**
     * Seeds the picker with the color, not the width. The picked value later becomes the new
     * color, and the width stays the one given here.
     */
    public void showWidthPicker(final int position, final int width, int color) {
        final ValuePickerDialog dialog = new ValuePickerDialog();
        dialog.setValue(color);
        dialog.show(fragmentManager, "");
        dialog.setOnValueSelectedListener(value -> onWidthPicked(position, width, dialog, value));
    }

    /**
     * Options 1 to 7 are always present, so their positions are value - 1. Option 8 and option 9
     * are added only when the info allows calculation from the previous or the first indicator.
     * Depending on those flags, the base-indicator option sits at position 7 or 8.
     */
    public static MetaTraderSpinner.Adapter createApplySpinnerAdapter(Context ctx, IndicatorInfo info) {
        MetaTraderSpinner.Adapter<ApplyOption> adapter = new MetaTraderSpinner.Adapter<ApplyOption>(ctx, R.layout.record_param_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        adapter.add(new ApplyOption(1, ctx.getString(R.string.apply_close)));
        adapter.add(new ApplyOption(2, ctx.getString(R.string.apply_open)));
        adapter.add(new ApplyOption(3, ctx.getString(R.string.apply_high)));
        adapter.add(new ApplyOption(4, ctx.getString(R.string.apply_low)));
        adapter.add(new ApplyOption(5, ctx.getString(R.string.apply_median_price)));
        adapter.add(new ApplyOption(6, ctx.getString(R.string.apply_typical_price)));
        adapter.add(new ApplyOption(7, ctx.getString(R.string.apply_weighted_close)));
        if (info.canCalculateFromPrevious) {
            adapter.add(new ApplyOption(8, ctx.getString(R.string.apply_prev_indicator)));
        }
        if (info.canCalculateFromBase) {
            adapter.add(new ApplyOption(9, ctx.getString(R.string.apply_first_indicator)));
        }
        return adapter;
    }

    /**
     * Four entries for widths 1 to 4. Width w maps to position w - 1 in both getView and
     * saveValues.
     */
    public static MetaTraderSpinner.Adapter<?> createWidthSpinnerAdapter(Context ctx) {
        MetaTraderSpinner.Adapter<String> adapter = new MetaTraderSpinner.Adapter<String>(ctx, R.layout.record_param_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        adapter.add(ctx.getString(R.string.pixel_1));
        adapter.add(ctx.getString(R.string.pixel_2));
        adapter.add(ctx.getString(R.string.pixel_3));
        adapter.add(ctx.getString(R.string.pixel_4));
        return adapter;
    }

    /**
     * Applies the color before dismissing, so the list is already invalidated when the dialog
     * closes.
     */
    private void onColorPicked(int position, ValuePickerDialog dialog, int color) {
        setColorAt(position, color);
        dialog.dismiss();
    }

    /**
     * Writes the color to the graph at position - 1 and, if this row's color view is still bound,
     * recolors it at once. Position 0 is a header and is ignored.
     */
    private void setColorAt(int position, int color) {
        if (position == 0) {
            return;
        }
        IndicatorInfo.GraphInfo graph = params.getGraphInfo(position - 1, info);
        graph.colors[0] = color;
        params.setGraphInfo(position - 1, info, graph);

        Object row = rowViews.get(position);
        if (row instanceof LineStyleView) {
            LineStyleView line = (LineStyleView) row;
            line.setColor(color);
        }
        // Rebuilds all rows so any style row for the same graph also shows the new color.
        notifyDataSetInvalidated();
    }

    private void onColorClick(int position) {
        IndicatorInfo.GraphInfo graph = params.getGraphInfo(position - 1, info);
        if (graph != null) {
            showColorPicker(position, graph.colors[0]);
        }
    }

    /**
     * Opens the picker for the style row's graph. Nothing opens if the provider has no graph at
     * that index.
     */
    private void onWidthClick(int position) {
        int param = position - 1 - getParamsRowCount();
        IndicatorInfo.GraphInfo graph = params.getGraphInfo(param, info);
        if (graph != null) {
            showWidthPicker(position, graph.width, graph.colors[0]);
        }
    }

    /**
     * Passes the picked value as the color, together with the width captured when the picker
     * opened.
     */
    private void onWidthPicked(int position, int width, ValuePickerDialog dialog, int value) {
        applyWidthAndColor(position, width, value);
        dialog.dismiss();
    }

    /**
     * Assumes the provider returns a graph for this index. The same index gave a non-null graph
     * when the row was bound.
     */
    private void onWidthSelected(int position, int width) {
        int param = position - 1 - getParamsRowCount();
        IndicatorInfo.GraphInfo graph = params.getGraphInfo(param, info);
        // The spinner reports its selection again after each rebuild; only a new width is applied.
        if (graph.width == width) return;
        applyWidthAndColor(position, width,graph.colors[0]);
    }

    private void onLevelsClick(View v) {
        notifyChangeListener();
    }

    /**
     * Opens the time-frame dialog bound to this row's hint text.
     */
    private void onTimeFramesClick(TextView tvPeriods, View v) {
        showTimeFramesDialog(tvPeriods);
    }

    private void setPeriodChecked(DialogInterface dialog, int which, boolean isChecked) {
        // Ignores indexes beyond the tracked time frames. Changes here stay local until OK copies
        // them into info.periods.
        if(which < selectedPeriods.length) selectedPeriods[which] = isChecked;
    }

    /**
     * Commits the dialog state: rebuilds info.periods from the check flags, relabels the row, and
     * reports the same array to the callback.
     */
    private void onPeriodsConfirmed(TextView tvPeriods, DialogInterface dialog, int which) {
        info.periods = collectSelectedPeriods();
        tvPeriods.setText(getPeriodsText());
        if (periodsListener != null) periodsListener.onPeriodsChanged(info.periods);
    }

    /**
     * Rebuilds the check flags from info.periods: clears all, then marks each time frame whose
     * value appears in info.periods. Values not found in TimeFrames.values mark nothing.
     */
    private void initSelectedPeriods() {
        Arrays.fill(selectedPeriods, false);
        // A null or empty period list means no restriction, so every time frame starts checked.
        if(info.periods != null && info.periods.length > 0) {
            for(int i = 0; i < info.periods.length; i++) {
                for(int j = 0; j < TimeFrames.values.length; j++) {
                    if(TimeFrames.values[j] == info.periods[i] && i < selectedPeriods.length)
                    selectedPeriods[j] = true;
                }
            }
        } else {
            Arrays.fill(selectedPeriods, true);
        }
    }

    /**
     * Shows a multi-choice list of all time frames with selectedPeriods as the initial check
     * state. Changes only reach info when OK is pressed. Checks toggled before a cancel stay in
     * selectedPeriods until initSelectedPeriods runs again.
     */
    private void showTimeFramesDialog(TextView tvPeriods) {
        if (context == null) return;
        final CharSequence[] items = new CharSequence[TimeFrames.values.length];
        for(int i = 0; i < items.length; i++) {
            items[i] =  TradeFormatter.formatPeriod(TimeFrames.values[i]);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Both dialog callbacks capture tvPeriods so the confirmed result updates the row that
        // opened the dialog.
        builder.setTitle(R.string.time_frames_title)
                .setMultiChoiceItems(items, selectedPeriods, (dialog, which, isChecked) ->
                        setPeriodChecked(dialog, which, isChecked))
                .setPositiveButton(R.string.ok, (dialog, which) -> onPeriodsConfirmed(tvPeriods, dialog, which));
        final Dialog dialog = builder.create();
        if (dialog != null) dialog.show();
    }

    /**
     * Turns the check flags into the list of time-frame values, in TimeFrames order. Example: if
     * entries 0 and 3 are checked, the result is {values[0], values[3]}.
     */
    private int[] collectSelectedPeriods() {
        int selectedCnt = 0;
        for(boolean checked: selectedPeriods) {
            if(checked) selectedCnt++;
        }
        // An empty choice is treated as all time frames. The flags are also reset to all checked,
        // so the next dialog shows everything selected.
        if(selectedCnt == 0) {
            Arrays.fill(selectedPeriods, true);
            selectedCnt = TimeFrames.values.length;
        }
        int[] periods = new int[selectedCnt];
        int periodPos = 0;
        // The first pass counted the checked flags, so periodPos ends exactly at periods.length.
        for(int i = 0; i < selectedPeriods.length; i++) {
            if(selectedPeriods[i]) {
                periods[periodPos++] = TimeFrames.values[i];
            }
        }
        return periods;
    }

    /**
     * Labels the time-frame row from info.periods, not from the dialog flags. Null means every
     * time frame.
     */
    private String getPeriodsText() {
        if(info.periods == null) {
            return context.getString(R.string.all);
        }
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < info.periods.length; i++) {
            final String timeframe = TradeFormatter.formatPeriod(info.periods[i]);
            builder.append((builder.length() > 0) ? (", " + timeframe) : timeframe);
        }
        // An empty list, or one as long as the full set of time frames, is shown as "all" instead
        // of listing each period.
        if(builder.length() == 0 || info.periods.length == TimeFrames.values.length) {
            return context.getString(R.string.all);
        }
        return builder.toString();
    }
}
