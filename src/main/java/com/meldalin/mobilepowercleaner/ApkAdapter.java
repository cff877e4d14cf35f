/*
 * Shows a list of Apk records as rows, each with the record's icon, name, formatted size and a
 * checkbox. The String array passed to the super constructor only sets how many rows appear, and
 * the Apk list supplies what they display, so the two must have the same length. Tick states are
 * kept in mChecked by row position, and the hosting fragment reads that array to find the chosen
 * rows.
 */
package com.meldalin.mobilepowercleaner;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ApkAdapter extends ArrayAdapter<String>
{
    private final Context context;
    private ArrayList<Apk> apk;

    CompoundButton.OnCheckedChangeListener mListener=new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Each checkbox carries its row position as its tag, set in getView, so this one
            // shared listener writes to the right slot.
            mChecked[(Integer) buttonView.getTag()]=isChecked;
        }
    };

    public Boolean[] mChecked;

    public ApkAdapter(Context context,ArrayList<Apk> apk, String[] Apps)
    {
        super(context, R.layout.drawer_list_item, Apps);
        this.context = context;
        this.apk = apk;

        // Sized from the array rather than the Apk list, and every slot starts unchecked.
        mChecked = new Boolean[Apps.length];
        for(int i = 0; i < Apps.length; i++)
        {
            mChecked[i] = false;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout level= (RelativeLayout) convertView;
        if (level == null) {
            level = (RelativeLayout) inflater.inflate(
                    R.layout.drawer_list_item, parent, false);
        }
        TextView Title = (TextView) level.findViewById(R.id.textView);
        ImageView Image = (ImageView) level.findViewById(R.id.imageView);
        TextView Size=(TextView) level.findViewById(R.id.textView3);

        CheckBox cBox = (CheckBox) level.findViewById(R.id.checkBox1);
        // The tag is set before setChecked. On a recycled row, setChecked can fire the listener,
        // and it must then write to this position's slot, not the slot of the row the view showed
        // before.
        cBox.setTag(position);
        cBox.setChecked(mChecked[position]);
        cBox.setOnCheckedChangeListener(mListener);


        Image.setImageDrawable(apk.get(position).getIcon());
        Title.setText(apk.get(position).getName());
        Size.setText(Formatter.formatFileSize(context,apk.get(position).getSize()));



        return level;
    }


}
