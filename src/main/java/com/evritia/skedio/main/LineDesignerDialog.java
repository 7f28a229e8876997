/*
 * A dialog fragment for editing a stroke style: width, dash pattern, start and end arrowheads, and
 * a "scaled" (pressure) switch. The caller must call setProperties before the dialog is built,
 * because onCreateDialog reads the stored StrokeStyle straight away. The seek bar, spinners and
 * switch write each change into that StrokeStyle and into the width, lineType and arrow fields. OK
 * builds a new StrokeStyle from those fields plus the stored scaled flag and passes it to the host
 * activity, which must implement LinePropertiesListener. Position 0 of each spinner is a thin,
 * disabled separator that stands for a null value.
 */
package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.StrokeStyle;
import com.evritia.skedio.symbols.ArrowHead;
import com.evritia.skedio.symbols.DashPattern;

public class LineDesignerDialog extends android.support.v7.app.AppCompatDialogFragment {

    /**
     * Null means no width is set. It becomes non-null only when the seek bar reports a change
     * after its listener is installed.
     */
    private Float width;
    private SeekBar widthSeekBar;
    private TextView widthValueTextView;
    private DashPattern lineType;
    private Spinner lineTypeSpinner;
    private ArrowHead backArrow;
    private ArrowHead frontArrow;
    private Switch pressureSwitch;
    private Spinner backArrowSpinner;
    private Spinner frontArrowSpinner;
    /**
     * The StrokeStyle being edited in the dialog. It is null until setProperties is called, and
     * onCreateDialog dereferences it without a check.
     */
    private StrokeStyle properties;
    /**
     * Holds the scaled value while a non-solid dash pattern forces scaled to null, so choosing
     * solid again can restore it.
     */
    private Boolean pressure;

    // Interface for listener to implement, so data can be sent back to it
    interface LinePropertiesListener {
        void onLinePropertiesSet(StrokeStyle data);
    }

    /**
     * Set in onAttach. The OK handler calls it without a null check.
     */
    private LinePropertiesListener listener;

    public LineDesignerDialog() {
        // Keeps the fragment instance, including the edited properties and the chosen values,
        // across activity recreation. onDestroyView relies on this flag.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a readable message if the host activity does not implement the
            // callback interface.
            listener = (LinePropertiesListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    +" must implement OnLinePropertiesSetListener");
        }
    }
    public void setProperties(StrokeStyle properties){
        // Dialog edits go to the new StrokeStyle built here from the argument, not to the argument
        // itself.
        this.properties=new StrokeStyle(properties);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                R.style.AlertDialogCustom);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View inflatedView=inflater.inflate(R.layout.activity_line_designer_dialog, null);

        // The view with id rareArrowSpinner is the back arrow selector, and its choice becomes the
        // stroke's end symbol.
        backArrowSpinner=(Spinner) inflatedView.findViewById(R.id.rareArrowSpinner);
        lineTypeSpinner=(Spinner) inflatedView.findViewById(R.id.lineTypeSpinner);
        frontArrowSpinner=(Spinner) inflatedView.findViewById(R.id.frontArrowSpinner);
        widthSeekBar =(SeekBar) inflatedView.findViewById(R.id.widthSeekBar);
        widthValueTextView=(TextView) inflatedView.findViewById(R.id.widthValueTextView);
        pressureSwitch=(Switch)inflatedView.findViewById(R.id.pressureSwitch);
        // The order must match setLineTypeFromPosition and syncLineTypeSpinner. Index 0 is the
        // null separator, index 1 is solid, and the 12 entries cover positions 0 to 11.
        Integer[] lineIconImageIdArray={
                R.drawable.ic_linetype_null,
                R.drawable.ic_line_simple,
                R.drawable.ic_line_dashes1,
                R.drawable.ic_line_dashes2,
                R.drawable.ic_line_dashes3,
                R.drawable.ic_line_dots1,
                R.drawable.ic_line_dots2,
                R.drawable.ic_line_dots_dashes1,
                R.drawable.ic_line_dots_dashes2,
                R.drawable.ic_line_dots_dashes3,
                R.drawable.ic_line_dots_dashes4,
                R.drawable.ic_line_dots_dashes5
        };
        // Thirteen entries, in the position order used by setArrowFromPosition and
        // selectArrowItem, with index 0 as the null separator.
        Integer[] backArrowIconImageIdArray={
                R.drawable.ic_arrowhead_null,
                R.drawable.ic_line_no_arrow,
                R.drawable.ic_arrow_back_simple,
                R.drawable.ic_arrow_back_closed,
                R.drawable.ic_arrow_back_closed_filled,
                R.drawable.ic_arrow_back_round,
                R.drawable.ic_arrow_back_round_filled,
                R.drawable.ic_arrow_back_vertical,
                R.drawable.ic_arrow_back_chicken,
                R.drawable.ic_arrow_back_chicken2,
                R.drawable.ic_arrow_back_diamond,
                R.drawable.ic_arrow_back_sharp_filled,
                R.drawable.ic_arrow_back_kocherga
        };
        // Same order as the back array, so one position mapping serves both arrow spinners.
        Integer[] frontArrowIconImageIdArray={
                R.drawable.ic_arrowhead_null,
                R.drawable.ic_line_no_arrow,
                R.drawable.ic_arrow_front_simple,
                R.drawable.ic_arrow_front_closed,
                R.drawable.ic_arrow_front_closed_filled,
                R.drawable.ic_arrow_front_round,
                R.drawable.ic_arrow_front_round_filled,
                R.drawable.ic_arrow_front_vertical,
                R.drawable.ic_arrow_front_chicken,
                R.drawable.ic_arrow_front_chicken2,
                R.drawable.ic_arrow_front_diamond,
                R.drawable.ic_arrow_front_sharp_filled,
                R.drawable.ic_arrow_front_kocherga
        };

        ImageSpinnerAdapter lineTypeSpinnerAdapter=new ImageSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                lineIconImageIdArray);
        ImageSpinnerAdapter backArrowSpinnerAdapter=new ImageSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                backArrowIconImageIdArray);
        ImageSpinnerAdapter frontArrowSpinnerAdapter=new ImageSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                frontArrowIconImageIdArray);
        lineTypeSpinner.setAdapter(lineTypeSpinnerAdapter);
        backArrowSpinner.setAdapter(backArrowSpinnerAdapter);
        frontArrowSpinner.setAdapter(frontArrowSpinnerAdapter);
        //sync width seekBar and textView
        if (properties.getStrokeWidth()!=null) {
            width= properties.getStrokeWidth();
            // Inverse of the listener's width = progress * 0.5 + 1. For example, 3.5 pt gives (3.5
            // - 1) * 2 = 5. The int cast truncates other widths, so 2.3 gives 2.6 and then 2. The
            // listener is not installed yet, so this call does not overwrite width.
            widthSeekBar.setProgress((int) ((width - 1) * 2));
            widthValueTextView.setText(width + " pt");
        }
        else{
            // An unset width shows "-" with the bar at 0, and it stays null on OK unless the user
            // moves the bar.
            width=null;
            widthSeekBar.setProgress(0);
            widthValueTextView.setText("-");
        }
        // A null scaled value leaves the switch in its layout default state.
        if(properties.getScaled()!=null){
            pressureSwitch.setChecked(properties.getScaled());
        }
        pressureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The switch writes straight into the edited style, and the OK handler reads
                // scaled from there.
                properties.setScaled(isChecked);
            }
        });
        lineTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners also report the initial selection made further down, so this runs once
                // at startup as well. The fields lineType and pressure are assigned before then.
                setLineTypeFromPosition(position);
                properties.setOutlineSymbol(lineType);
                if(lineType!=DashPattern.solid){
                     // Saves the solid-line "scaled" value as the switch left it, on leaving solid;
                     // switching between several non-solid types keeps it instead of the forced
                     // null.
                     if(properties.getScaled()!=null){
                         // This must run before setChecked(false) below. That call fires the
                         // switch listener, which writes false into scaled and would otherwise
                         // overwrite the value being saved.
                         pressure=properties.getScaled();
                     }
                    pressureSwitch.setChecked(false);
                    pressureSwitch.setEnabled(false);
                    // This must come after setChecked(false), whose listener has just set scaled
                    // to false. A non-solid pattern always ends with scaled null.
                    properties.setScaled(null);
                }
                else{
                    pressureSwitch.setEnabled(true);
                    // Only a saved true re-checks the switch, and doing so fires the listener,
                    // which sets scaled to true. A false or null saved value leaves the switch
                    // unchecked from the earlier disable.
                    if(pressure!=null) {
                        if (pressure) {
                            pressureSwitch.setChecked(true);
                        }
                    }
                    // Restores the saved value, which may be null, so a solid line can still end
                    // up with no scaled setting.
                    properties.setScaled(pressure);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        backArrowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The back arrow maps to the end symbol, while the front arrow maps to the start
                // symbol.
                setArrowFromPosition("back", position);
                properties.setEndSymbol(backArrow);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        frontArrowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setArrowFromPosition("front", position);
                properties.setStartSymbol(frontArrow);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to width in half-point steps from 1 pt. For example, progress 4
                // gives 4 * 0.5 + 1 = 3.0 pt. Any movement makes width non-null.
                width = progress * 0.5F + 1.0F;
                widthValueTextView.setText(width+" pt");
                properties.setStrokeWidth(width);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // assign properties to variables

        lineType= properties.getOutlineSymbol();
        // Seeds the remembered scaled value from the incoming style, so the solid branch above can
        // restore it.
        pressure=properties.getScaled();
        // A null dash pattern selects the disabled separator at position 0, which the listener
        // maps back to null.
        if(lineType!=null){
            syncLineTypeSpinner();
        }
        else{
            lineTypeSpinner.setSelection(0);
        }
        backArrow= properties.getEndSymbol();
        // The same null-to-position-0 handling applies to both arrows. selectArrowItem leaves the
        // selection unchanged for a value it does not list.
        if(backArrow!=null){
            selectArrowItem(backArrow,backArrowSpinner);
        }
        else{
            backArrowSpinner.setSelection(0);
        }
        frontArrow= properties.getStartSymbol();
        if(frontArrow!=null){
            selectArrowItem(frontArrow,frontArrowSpinner);
        }
        else{
            frontArrowSpinner.setSelection(0);
        }

        builder.setView(inflatedView);
        builder.setTitle(R.string.stroke_properties)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This local shadows the field. The callback gets a new StrokeStyle
                        // holding only these five values, not the edited object itself.
                        StrokeStyle properties = new StrokeStyle();
                        if (width != null) {
                            properties.setStrokeWidth(width);
                        }
                        else {
                            properties.setStrokeWidth(null);
                        }
                        properties.setOutlineSymbol(lineType);
                        properties.setEndSymbol(backArrow);
                        properties.setStartSymbol(frontArrow);
                        // Scaled comes from the edited style, where the switch and dash-pattern
                        // handlers keep it current, instead of from the pressure field.
                        properties.setScaled(LineDesignerDialog.this.properties.getScaled());
                        // Called when OK is pressed. Cancel only dismisses, so the host activity
                        // receives nothing.
                        listener.onLinePropertiesSet(properties);

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
    @Override
    public void onDestroyView() {
        // Clear the dialog's dismiss message before the view goes away
        Dialog dialog = getDialog();
        // With a retained instance, clearing the dismiss message means tearing down the view does
        // not deliver a dismiss message for a dialog that will be recreated.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    /**
     * Inverse of setArrowFromPosition for positions 1 to 12. For example, triangleFilled selects
     * 4. A value not in the chain leaves the selection as it was.
     */
    private void selectArrowItem(ArrowHead arrow, Spinner spinner) {
        if (arrow.equals(ArrowHead.noArrow)){
            spinner.setSelection(1);
        }
        else if (arrow.equals(ArrowHead.openArrow)){
            spinner.setSelection(2);
        }
        else if (arrow.equals(ArrowHead.triangleOutline)){
            spinner.setSelection(3);
        }
        else if (arrow.equals(ArrowHead.triangleFilled)){
            spinner.setSelection(4);
        }
        else if (arrow.equals(ArrowHead.circleOutline)){
            spinner.setSelection(5);
        }
        else if (arrow.equals(ArrowHead.circleFilled)){
            spinner.setSelection(6);
        }
        else if (arrow.equals(ArrowHead.verticalBar)){
            spinner.setSelection(7);
        }
        else if (arrow.equals(ArrowHead.chevronOutline)){
            spinner.setSelection(8);
        }
        else if (arrow.equals(ArrowHead.crossTick)){
            spinner.setSelection(9);
        }
        else if (arrow.equals(ArrowHead.diamondFilled)){
            spinner.setSelection(10);
        }
        else if (arrow.equals(ArrowHead.barbFilled)){
            spinner.setSelection(11);
        }
        else if (arrow.equals(ArrowHead.arcOutline)){
            spinner.setSelection(12);
        }
    }

    /**
     * The string "back" sets backArrow, and any other string sets frontArrow. Position 0 gives
     * null, and an out-of-range position falls back to noArrow.
     */
    private void setArrowFromPosition(String type, int position){
        ArrowHead arrowType;
        switch (position){
            case 0:arrowType=null;
                break;
            case 1:arrowType=ArrowHead.noArrow;
                break;
            case 2:arrowType=ArrowHead.openArrow;
                break;
            case 3:arrowType=ArrowHead.triangleOutline;
                break;
            case 4:arrowType=ArrowHead.triangleFilled;
                break;
            case 5:arrowType=ArrowHead.circleOutline;
                break;
            case 6:arrowType=ArrowHead.circleFilled;
                break;
            case 7:arrowType=ArrowHead.verticalBar;
                break;
            case 8:arrowType=ArrowHead.chevronOutline;
                break;
            case 9:arrowType=ArrowHead.crossTick;
                break;
            case 10:arrowType=ArrowHead.diamondFilled;
                break;
            case 11:arrowType=ArrowHead.barbFilled;
                break;
            case 12:arrowType=ArrowHead.arcOutline;
                break;
            default:arrowType=ArrowHead.noArrow;
        }
        if (type.equals("back")) this.backArrow=arrowType;
        else this.frontArrow=arrowType;
    }

    /**
     * Requires a non-null lineType, which the caller checks first. This is the inverse of
     * setLineTypeFromPosition. For example, dotSparse selects 5, and an unlisted pattern leaves
     * the selection unchanged.
     */
    private void syncLineTypeSpinner() {
        if (lineType.equals(DashPattern.solid)){
            lineTypeSpinner.setSelection(1);
        }
        else if (lineType.equals(DashPattern.dashLong)){
            lineTypeSpinner.setSelection(2);
        }
        else if (lineType.equals(DashPattern.dashMedium)){
            lineTypeSpinner.setSelection(3);
        }
        else if (lineType.equals(DashPattern.dashShort)){
            lineTypeSpinner.setSelection(4);
        }
        else if (lineType.equals(DashPattern.dotSparse)){
            lineTypeSpinner.setSelection(5);
        }
        else if (lineType.equals(DashPattern.dotDense)){
            lineTypeSpinner.setSelection(6);
        }
        else if (lineType.equals(DashPattern.dashDot)){
            lineTypeSpinner.setSelection(7);
        }
        else if (lineType.equals(DashPattern.dashDotDot)){
            lineTypeSpinner.setSelection(8);
        }
        else if (lineType.equals(DashPattern.dashDotLong)){
            lineTypeSpinner.setSelection(9);
        }
        else if (lineType.equals(DashPattern.dashDotWide)){
            lineTypeSpinner.setSelection(10);
        }
        else if (lineType.equals(DashPattern.dashDotWider)){
            lineTypeSpinner.setSelection(11);
        }
    }
    /**
     * Position 0 means no pattern. An out-of-range position falls back to solid rather than null.
     */
    private void setLineTypeFromPosition(int position){
        switch (position) {
            case 0:
                lineType = null;
                break;
            case 1:
                lineType = DashPattern.solid;
                break;
            case 2:
                lineType = DashPattern.dashLong;
                break;
            case 3:
                lineType = DashPattern.dashMedium;
                break;
            case 4:
                lineType = DashPattern.dashShort;
                break;
            case 5:
                lineType = DashPattern.dotSparse;
                break;
            case 6:
                lineType = DashPattern.dotDense;
                break;
            case 7:
                lineType = DashPattern.dashDot;
                break;
            case 8:
                lineType = DashPattern.dashDotDot;
                break;
            case 9:
                lineType = DashPattern.dashDotLong;
                break;
            case 10:
                lineType = DashPattern.dashDotWide;
                break;
            case 11:
                lineType = DashPattern.dashDotWider;
                break;
            default:
                lineType=DashPattern.solid;
        }
    }

    // Adapter for Spinner to show images
    private class ImageSpinnerAdapter extends ArrayAdapter<Integer>{
        /**
         * Drawable resource ids, indexed by spinner position and used by bindImage for every row.
         */
        private Integer[] items;

        private AbsListView.LayoutParams separatorLayoutParams;
        private AbsListView.LayoutParams itemLayoutParams;

        public ImageSpinnerAdapter(Context context, int resource, Integer[] objects) {
            super(context, resource, objects);
            items=objects;
            // Sizes are in pixels, so the separator row in the drop-down is a 2-pixel-high strip.
            separatorLayoutParams=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,2);
            itemLayoutParams=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled per row, which lets the separator
            // be unclickable.
            return false;
        }
        @Override
        public boolean isEnabled(int position) {
            // Dropdown list will have first separator item
            return position != 0;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view=bindImage(position,convertView,parent);
            // Both branches are needed because a recycled convertView may carry the separator's
            // 2-pixel params. The closed spinner uses getView, so the selected placeholder keeps
            // its normal size there.
            if (position==0) {
                view.setLayoutParams(separatorLayoutParams);
            }
            else{
                view.setLayoutParams(itemLayoutParams);
            }
            return view;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindImage(position, convertView, parent);
        }

        /**
         * Reuses convertView when the spinner passes one, and inflates the image row otherwise.
         * The image is reloaded from items at every call, and the tag stores its resource id.
         */
        private View bindImage(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (convertView == null)
                convertView = inflater.inflate(
                        R.layout.spinner_image_view, parent, false);
            ImageView iv = (ImageView) convertView
                    .findViewById(R.id.spinnerItemImageView);
            Drawable drawable = getResources().getDrawable(items[position]);
            iv.setImageDrawable(drawable);
            iv.setTag(items[position]);
            return convertView;
        }

    }

}
