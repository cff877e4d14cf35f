/*
 * Shows installed apps as checkable rows with icon, label and size. The icon and label are looked
 * up from the PackageManager each time a row is drawn. Sizes come from a separate list that is
 * matched to the ApplicationInfo list by position. The name array given to the super constructor
 * only fixes the row count. Ticked rows are kept in mChecked by position for the hosting fragment
 * to read.
 */
package com.meldalin.mobilepowercleaner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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

import java.util.List;

public class AppAdapter extends ArrayAdapter<String>
{
    private final Context context;
    private List<ApplicationInfo> Apps;
    private List<Long> appSize;
    private PackageManager pm;

    CompoundButton.OnCheckedChangeListener mListener=new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The tag holds the row position, set in getView before the listener is attached.
            mChecked[(Integer) buttonView.getTag()]=isChecked;
        }
    };

    public Boolean[] mChecked;

    public AppAdapter(Context context,List<ApplicationInfo> Apps ,String[] name ,List<Long> appSize)
    {
        super(context, R.layout.drawer_list_item,name);
        this.context = context;
        this.Apps = Apps;
        // There is one slot per app, but the row count comes from the name array, so both must
        // have the same length for getView's indexing to stay in range.
        this.mChecked = new Boolean[Apps.size()];
        this.appSize=appSize;
        this.pm=context.getPackageManager();

        for(int i = 0; i < Apps.size(); i++)
        {
            mChecked[i] = false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout level = (RelativeLayout) convertView;

          if (level == null) {
              level = (RelativeLayout) inflater.inflate(
                  R.layout.drawer_list_item, parent, false);
          }

        String AppName;
        Drawable AppIcon;

        try
        {
            // Any failure, such as a package that is gone, falls back to a placeholder label and
            // the error icon.
            AppIcon = pm.getApplicationIcon(Apps.get(position).packageName);
            // The label needs a fresh getApplicationInfo call, which throws when the package is no
            // longer installed. That sends the row to the fallback in the catch below.
            CharSequence c = pm.getApplicationLabel(pm.getApplicationInfo(Apps.get(position).packageName, PackageManager.GET_META_DATA));
            AppName = c.toString();
        }
        catch(Exception e)
        {
            AppName = "Name Not Found";
            AppIcon=context.getResources().getDrawable(R.mipmap.ic_error);
        }

        TextView Title = (TextView) level.findViewById(R.id.textView);
        ImageView Image = (ImageView) level.findViewById(R.id.imageView);
        TextView Size=(TextView) level.findViewById(R.id.textView3);

        CheckBox cBox = (CheckBox) level.findViewById(R.id.checkBox1);
        // The tag is set before setChecked, so a state restore on a recycled view writes to this
        // row's slot.
        cBox.setTag(position);
        cBox.setChecked(mChecked[position]);
        cBox.setOnCheckedChangeListener(mListener);

        Image.setImageDrawable(AppIcon);
        Title.setText(AppName + " ");
        // appSize holds byte counts, and formatFileSize turns them into a short readable string
        // with a unit.
        Size.setText(Formatter.formatFileSize(context,appSize.get(position)));
        return level;
    }

}
