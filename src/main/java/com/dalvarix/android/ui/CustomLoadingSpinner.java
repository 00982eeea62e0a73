package com.dalvarix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner of options with a progress indicator shown while the options load, and a button that
 * applies the chosen option: pressing it reports the selected position to the
 * OnAddButtonPressedListener.
 */
public class CustomLoadingSpinner extends LinearLayout {

    public interface OnAddButtonPressedListener {
        void onAddButtonPressed(int index);
    }

    private Spinner spinner;
    private ProgressBar progressBar;
    private Button addButton;
    private OnAddButtonPressedListener addButtonPressedListener;

    public CustomLoadingSpinner(Context context) {
        super(context);
        init(context);
    }

    public CustomLoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomLoadingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        spinner = new Spinner(context);
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addButton = new Button(context);
        addButton.setText(android.R.string.ok);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addButtonPressedListener != null && spinner.getSelectedItemPosition() >= 0) {
                    addButtonPressedListener.onAddButtonPressed(spinner.getSelectedItemPosition());
                }
            }
        });
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setTextOnSpinner("");
        addButton.setEnabled(false);
    }

    public void setOnAddButtonPressedListener(OnAddButtonPressedListener listener) {
        this.addButtonPressedListener = listener;
    }

    /**
     * Fills the spinner with the given options and selects the one at selectedPosition (when it
     * exists). hideLoading ends the loading state; enabled lets the user change and apply the
     * option.
     */
    public void setItems(List<String> items, boolean hideLoading, int selectedPosition, boolean enabled) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, new ArrayList<String>(items));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            spinner.setSelection(selectedPosition);
        }
        if (hideLoading) {
            stopLoading();
        }
        spinner.setEnabled(enabled);
        addButton.setEnabled(enabled && !items.isEmpty());
    }

    public String getTextSelected() {
        Object item = spinner.getSelectedItem();
        return item == null ? null : item.toString();
    }

    public int getCurrentSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        spinner.setEnabled(false);
        addButton.setEnabled(false);
    }

    public void stopLoading() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the text as the spinner's only entry, e.g. a loading failure.
     */
    public void setTextOnSpinner(String text) {
        List<String> single = new ArrayList<String>();
        single.add(text);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, single);
        spinner.setAdapter(adapter);
    }

    public void disable() {
        spinner.setEnabled(false);
        addButton.setEnabled(false);
    }
}
