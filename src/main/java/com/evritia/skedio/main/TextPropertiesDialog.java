/*
 * A dialog fragment for editing a text style. It offers a seek bar over a fixed list of point
 * sizes, four toggle buttons (bold, italic, underline and strikethrough) and a font spinner whose
 * blank first entry stands for no font. setTextProperties must be called before the dialog is
 * created, because onCreateDialog reads the working style without a null check when there is no
 * saved state. Each control writes straight into that working style. OK sets left alignment and
 * passes the style to the host activity, which onAttach stores as the listener.
 * onSaveInstanceState writes each field to the bundle, and onCreateDialog reads them back if the
 * fragment comes back without its style.
 */
package com.evritia.skedio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evritia.skedio.R;
import com.evritia.skedio.sketch.TextStyle;
import com.evritia.skedio.symbols.FontFamily;

import java.util.Arrays;

public class TextPropertiesDialog extends AppCompatDialogFragment
{
    /**
     * Must be implemented by the host activity. It receives the edited style only when OK is
     * pressed; cancelling never calls it.
     */
    interface OnTextPropertiesSetListener
    {
        void onTextPropertiesSet( TextStyle textProperties );
    }

    private TextStyle textProperties;
    /**
     * Must stay sorted ascending, because onCreateDialog finds a size with Arrays.binarySearch.
     * Seek bar progress indexes this array, so progress 0 is 8 pt and the maximum progress of 15
     * is 72 pt.
     */
    private final int[] textSizes =
    {
        8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72,
    };
    /**
     * Null while the style has no size, which is shown as "-". Once the seek bar moves it holds
     * the chosen point size.
     */
    private Integer textSize;
    private TextView textSizeValueTextView;
    private SeekBar textSizeSeekBar;
    private Spinner fontSpinner;
    private ImageButton boldButton, italicButton, underlineButton, strikeThroughButton;
    private OnTextPropertiesSetListener listener;

    /**
     * Maps a font to its spinner position, which is one more than its index in
     * FontFamily.allFamilies because position 0 is the blank entry. For example, the third family
     * gives 3. A null font, or one not in the list, gives 0. Families are compared by identity,
     * not equals.
     */
    private int indexOfFont( FontFamily font )
    {
        if ( font != null )
        {
            int index = 1;

            for ( FontFamily f: FontFamily.allFamilies )
            {
                if ( f == font )
                {
                    return index;
                }

                ++index;
            }
        }

        return 0;
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );

        try
        {
            // Fails at attach time rather than later at OK, with a message naming the activity
            // that lacks the interface.
            listener = ( OnTextPropertiesSetListener ) activity;
        }
        catch ( ClassCastException e )
        {
            throw new ClassCastException( activity.toString() + " must implement OnTextPropertiesSetListener" );
        }
    }

    public void setTextProperties( TextStyle textStyle )
    {
        // Builds a new TextStyle from the given one and keeps it as the working style that the
        // controls edit and OK delivers.
        textProperties = new TextStyle( textStyle );
    }

    /**
     * Adds a blank slot at position 0 ahead of all font families, so spinner position p shows
     * family p - 1.
     */
    private class FontAdapter extends ArrayAdapter< FontFamily >
    {
        private AbsListView.LayoutParams itemLayoutParams;
        private AbsListView.LayoutParams dividerLayoutParams;

        public FontAdapter( Context context, int resource, FontFamily[] objects )
        {
            super( context, resource, objects );
            this.itemLayoutParams = new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT );
            // Height of 2 pixels, so the blank slot shows as a thin divider in the drop-down list.
            this.dividerLayoutParams = new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, 2 );
        }

        @Override
        public int getCount()
        {
            return super.getCount() + 1;
        }

        public FontFamily getFont( int position )
        {
            // Position 0 is the blank slot and yields null; the spinner listener passes that on as
            // "no font".
            return position != 0 ? super.getItem( position - 1 ) : null;
        }

        @Override
        public FontFamily getItem( int position )
        {
            return getFont( position );
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Must be false when isEnabled varies by position, or the list treats every row as
            // selectable.
            return false;
        }

        @Override
        public boolean isEnabled( int position )
        {
            // Keeps the blank slot from being picked in the drop-down, though it still shows when
            // the style has no font.
            return position != 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            return createItemView( position, convertView, parent, R.layout.font_name_item );
        }

        @Override
        public View getDropDownView( int position, View convertView, ViewGroup parent )
        {
            View v = createItemView( position, convertView, parent, R.layout.font_name_item_drop_down );

            // Layout params are set on every call because a recycled convertView may have come
            // from the other kind of row.
            if ( position == 0 )
            {
                v.setLayoutParams( dividerLayoutParams );

                return v;
            }

            v.setLayoutParams( itemLayoutParams );

            return v;
        }

        private View createItemView( int position, View convertView, ViewGroup parent, int resource )
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View v = convertView;

            // Reuses the recycled view when there is one, and inflates a new one only otherwise.
            if ( v == null )
            {
                v = inflater.inflate( resource, parent, false );
            }

            TextView fontTextView = ( TextView )v.findViewById( R.id.fontNameTextView );

            if ( position != 0 )
            {
                FontFamily font = getFont( position );
                fontTextView.setText( font.getName() );
                fontTextView.setTypeface( font.getRegular() );
            }
            else
            {
                // Cleared explicitly so that a recycled view does not keep an earlier font name.
                fontTextView.setText( "" );
            }

            return v;
        }
    }

    /**
     * The style copy set through setTextProperties is also kept in the saved state, so a dialog
     * that the system rebuilds through this constructor gets it back in onCreateDialog.
     */
    public TextPropertiesDialog()
    {
        // Retain the fragment across configuration changes
        setRetainInstance( true );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.AlertDialogCustom );

        // Runs only when the fragment instance comes back without its working style. The
        // getSerializable casts keep null values, so unset fields stay unset.
        if ( textProperties == null && savedInstanceState != null )
        {
            textProperties = new TextStyle();
            textProperties.setSize( ( Float ) savedInstanceState.getSerializable( "size" ) );
            textProperties.setBold( ( Boolean ) savedInstanceState.getSerializable( "bold" ) );
            textProperties.setItalic( ( Boolean ) savedInstanceState.getSerializable( "italic" ) );
            textProperties.setUnderline( ( Boolean ) savedInstanceState.getSerializable( "underline" ) );
            textProperties.setStrikethrough( ( Boolean ) savedInstanceState.getSerializable( "strikethrough" ) );
            textProperties.setAlign( ( Paint.Align ) savedInstanceState.getSerializable( "align" ) );
            textProperties.setFont( FontFamily.familiesById.get( savedInstanceState.getInt( "font" ) ) );
        }

        View rootView = getActivity().getLayoutInflater().inflate( R.layout.activity_text_designer_dialog, null );

        textSizeValueTextView = ( TextView ) rootView.findViewById( R.id.textSizeValueTextView );

        textSizeSeekBar = ( SeekBar ) rootView.findViewById( R.id.textSizeSeekBar );

        // One step per entry, giving progress 0 to 15.
        textSizeSeekBar.setMax( textSizes.length - 1 );

        if ( textProperties.getSize() != null )
        {
            // Rounds the stored size and looks up its slot. For example, 14.4 rounds to 14, which
            // is at index 5.
            textSize = Math.round( textProperties.getSize() );
            // The seek bar listener is attached only later, so this initial setProgress does not
            // write back into the style.
            textSizeSeekBar.setProgress( Arrays.binarySearch( textSizes, textSize ) );
            textSizeValueTextView.setText( textSize + " pt" );
        }
        else
        {
            textSize = null;
            textSizeSeekBar.setProgress( 0 );
            textSizeValueTextView.setText( "-" );
        }

        boldButton = ( ImageButton ) rootView.findViewById( R.id.boldButton );
        italicButton = ( ImageButton ) rootView.findViewById( R.id.italicButton );
        underlineButton = ( ImageButton ) rootView.findViewById( R.id.underlineButton );
        strikeThroughButton = ( ImageButton ) rootView.findViewById( R.id.strikeThroughButton );

        // A null flag leaves the button unselected. The first click then sets a definite true,
        // which differs from the unset state.
        if ( textProperties.isBold() != null )
        {
            boldButton.setSelected( textProperties.isBold() );
        }

        if ( textProperties.isItalic() != null )
        {
            italicButton.setSelected( textProperties.isItalic() );
        }

        if ( textProperties.isUnderline() != null )
        {
            underlineButton.setSelected( textProperties.isUnderline() );
        }

        if ( textProperties.isStrikethrough() != null )
        {
            strikeThroughButton.setSelected( textProperties.isStrikethrough() );
        }

        textSizeSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                // Fires for both user and programmatic changes. For example, progress 13 gives 36
                // pt, which is stored as a float size.
                textSizeValueTextView.setText( textSizes[ progress ] + " pt" );
                textSize = textSizes[ progress ];

                textProperties.setSize( Float.valueOf( textSize ) );
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {

            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {

            }
        } );

        boldButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // The button's selected state is the toggle itself. It is flipped first and then
                // copied into the style.
                view.setSelected( !view.isSelected() );

                textProperties.setBold( view.isSelected() );
            }
        } );

        italicButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                view.setSelected( !view.isSelected() );

                textProperties.setItalic( view.isSelected() );
            }
        } );

        underlineButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                view.setSelected( !view.isSelected() );

                textProperties.setUnderline( view.isSelected() );
            }
        } );

        strikeThroughButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                view.setSelected( !view.isSelected() );

                textProperties.setStrikethrough( view.isSelected() );
            }
        } );

        fontSpinner = ( Spinner ) rootView.findViewById( R.id.fontSpinner );

        FontAdapter fontAdapter = new FontAdapter( getActivity(), android.R.layout.simple_spinner_item, FontFamily.allFamilies );

        fontSpinner.setAdapter( fontAdapter );
        // Selects the blank slot when the style has no font.
        fontSpinner.setSelection( indexOfFont( textProperties.getFont() ) );

        fontSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                // Reads through the adapter, so position 0 sets a null font.
                textProperties.setFont( ( FontFamily )fontSpinner.getItemAtPosition( position ) );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {

            }
        } );

        builder.setView( rootView );

        builder.setTitle( R.string.text_properties )
            .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int id )
                {
                    // Alignment is always reset to left on OK, whatever the incoming or restored
                    // style held.
                    textProperties.setAlign( Paint.Align.LEFT );
                    listener.onTextPropertiesSet( textProperties );
                }
            } ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                // Closes without calling the listener, so edits to the working style are not
                // delivered.
                dialog.dismiss();
            }
        } );

        return builder.create();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The keys must match those read in onCreateDialog. Boxed values go through
        // putSerializable so that a null field survives, which putInt could not hold.
        outState.putSerializable( "size", textProperties.getSize() );
        outState.putSerializable( "bold", textProperties.isBold() );
        outState.putSerializable( "italic", textProperties.isItalic() );
        outState.putSerializable( "underline", textProperties.isUnderline() );
        outState.putSerializable( "strikethrough", textProperties.isStrikethrough() );
        outState.putSerializable( "align", textProperties.getAlign() );
        // The font is saved by its id, with -1 when there is none, and onCreateDialog looks it up
        // again in FontFamily.familiesById.
        outState.putInt( "font", textProperties.getFont() != null ? textProperties.getFont().getId() : -1 );
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        if ( dialog != null && getRetainInstance() )
        {
            // Keep the retained dialog from being dismissed when its view is destroyed
            dialog.setDismissMessage( null );
        }

        super.onDestroyView();
    }
}
