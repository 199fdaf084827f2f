/*
 * Backs the download list. Each row is a ContentValues from the list shared with DownloadsDialog,
 * and the selection is kept as row positions in mIsChecked rather than in the ListView. The
 * constructor pre-selects rows with licence 0, sums the sizes and fills the dialog's statistics
 * views. Each row click toggles a position, adjusts selected_size and asks the dialog to redraw
 * its statistics. Before the download, ContentValuesChange turns the selection into a status value
 * on every row.
 */
package dranofen.mapbrowser;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dranofen.mapbrowser.utils.Utilities;

class DownloadsListAdapter extends BaseAdapter {
    DownloadsDialog parent_dlg;
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Both sizes are sums of the rows' filesize values; the dialog divides them by 1000000 for
     * display.
     */
    int total_filesize = 0;
    int selected_size = 0;
    /**
     * Holds positions as Integer objects; contains and remove(Object) match by value, so a removal
     * must pass an Integer, not an int.
     */
    public ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
    TextView tv_selected_size;
    TextView tv_total_size;
    ArrayList<ContentValues> arCV;

    /**
     * Must be called after the dialog's setContentView, since it looks up the dialog's text views
     * straight away.
     */
    public DownloadsListAdapter(Context context, DownloadsDialog dlg, ArrayList<ContentValues> ar) {
        parent_dlg = dlg;
        ctx = context;
        arCV = ar;
        tv_selected_size = dlg.findViewById(R.id.tv_selected_size);
        tv_total_size = dlg.findViewById(R.id.tv_total_size);
        TextView tv_total_files = dlg.findViewById(R.id.tv_total_files);
        TextView tv_files_selected = dlg.findViewById(R.id.tv_files_selected);

        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int i = 0;
        // Only rows with a non-null licence enter the sums, and rows with licence 0 are also
        // pre-selected. For rows (licence 0, 1000000), (licence 2, 500000) and (no licence,
        // 300000), mIsChecked is [0], selected_size is 1000000 and total_filesize is 1500000.
        // These show as "(1.00 Mb.)" and "(1.50 Mb.)", while the file count still says 3.
        for (ContentValues cv : arCV) {
            if (cv.getAsShort("licence") != null) {
                if (cv.getAsShort("licence") == 0) {
                    mIsChecked.add(i);
                    total_filesize+= cv.getAsInteger("filesize");
                    selected_size+= cv.getAsInteger("filesize");
                } else {
                    total_filesize+= cv.getAsInteger("filesize");
                }
            }
            i++;
        }
        tv_selected_size.setText(String.valueOf("(" + String.format("%.2f", ((float)selected_size / 1000000)) + " Mb.)"));
        tv_total_size.setText(String.valueOf("(" + String.format("%.2f", ((float)total_filesize / 1000000)) + " Mb.)"));
        tv_total_files.setText(dlg.main.getResources().getText(R.string.total_files) + ": " + String.valueOf(getCount()));
        tv_files_selected.setText(dlg.main.getResources().getText(R.string.files_selected) + ": " + String.valueOf(mIsChecked.size()));
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return arCV.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return arCV.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    ContentValues getContentValues(int position){
        return (ContentValues)getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row view when one is given, so the check state and tags below are set
        // again for this position.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.downloads_list_item, parent, false);
        }
        EditText tv_title = view.findViewById(R.id.tv_dnld_title);
        CheckedTextView ctv = view.findViewById(R.id.cb_is_copyright);
        LinearLayout ll = view.findViewById(R.id.ll_title);

        // The position tag is how the shared click listener finds which row it belongs to.
        ctv.setTag(new Integer(position));
        if (mIsChecked.contains(position)) {
            ctv.setChecked(true);
        } else {
            ctv.setChecked(false);
        }

        ContentValues item = (ContentValues) getItem(position);

        String cc = item.getAsString("content_type");

        View.OnClickListener click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView ctv = null;

                if (v instanceof CheckedTextView) {
                    ctv = (CheckedTextView) v;
                }
                // A click on the title layout finds the checkbox through the layout's parent,
                // which is the row view.
                if (v instanceof LinearLayout) {
                    ctv = ((LinearLayout) v.getParent()).findViewById(R.id.cb_is_copyright);
                }
                Integer pos = (Integer) ctv.getTag();
                // isChecked still holds the state from before the click, so a checked row is
                // removed and its size subtracted, and notifyDataSetChanged then redraws the box
                // from mIsChecked. filesize is cast to String here, so rows must store it as text.
                if (ctv.isChecked()) {
                    mIsChecked.remove(pos);
                    arCV.get(pos).get("filesize");
                    selected_size = selected_size - Integer.valueOf((String) arCV.get(pos).get("filesize"));
                } else {
                    mIsChecked.add(pos);
                    arCV.get(pos).get("filesize");
                    selected_size = selected_size + Integer.valueOf((String) arCV.get(pos).get("filesize"));
                }
                parent_dlg.ChangeStatistics(selected_size);
                notifyDataSetChanged();
            }
        };

        ll.setOnClickListener(click_listener);
        ctv.setOnClickListener(click_listener);

        ImageButton butPOI = view.findViewById(R.id.ibPOI);
        ImageView ivCopyright = view.findViewById(R.id.iv_copyright);
        TextView tv_owner = view.findViewById(R.id.tv_owner);
        TextView view_path = view.findViewById(R.id.tv_files_selected);

        ContentValues cv = arCV.get(position);

        String title = cv.getAsString("title");
        String filename = cv.getAsString("filename");
        String content_type = cv.getAsString("content_type");
        // filesize is unboxed, so every displayed row must carry it; a row without a licence gets
        // -1 and no licence icon.
        int licence = cv.getAsInteger("licence") != null ? cv.getAsInteger("licence") : -1;
        String category = cv.getAsString("category");
        String icon_cc = "ic_content_type_" + content_type;
        String icon_cat = "ic_" + category;
        String owner = cv.getAsString("owner");
        int filesize = cv.getAsInteger("filesize");

        tv_title.setTag(new Integer(position));

        // title must be non-null; an empty title falls back to the file name.
        tv_title.setText(!title.isEmpty() ? title : filename);

        tv_owner.setText("from: " + owner);
        Bitmap bm = null;

        if (licence >= 0 && licence <= 2) {
            byte[] icon = cv.getAsByteArray("lic_logo");

            if (icon != null) {
                bm = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            } else {
            if (licence == 1) {
                bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_unknown);
            }
            if (licence == 2) {
                bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_copyright);
            }
            if (licence == 0) {
                bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_cc);
            }
            }

            if (bm != null) {
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32, false);
                ivCopyright.setImageBitmap(resizedBitmap);
            }
        } else {
            bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.invisible);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32, false);
            ivCopyright.setImageBitmap(resizedBitmap);
        }

        Drawable icon = null;

        // Content type "1" picks a drawable named "ic_content_type_1"; other types use "ic_" plus
        // the category.
        icon = Utilities.getAndroidDrawable(ctx.getResources(), (content_type.equals("1") ? icon_cc : icon_cat));

        if (icon != null) {
            butPOI.setImageDrawable(icon);
        } else {
            BitmapFactory.decodeResource(ctx.getResources(), R.drawable.invisible);
            // Falls back through the row's byte arrays, treating arrays under 100 bytes like
            // missing ones: with a 40-byte logo and no cat_icon, the code moves on to stat_icon.
            // The last choice is used whatever its length.
            byte[] ic = cv.getAsByteArray("logo");
            if (ic == null) {
                ic = cv.getAsByteArray("cat_icon");
            } else if (ic.length < 100) {
                ic = cv.getAsByteArray("cat_icon");
            }

            if (ic == null) {
                ic = cv.getAsByteArray("stat_icon");
            } else if (ic.length < 100) {
                ic = cv.getAsByteArray("stat_icon");
            }

            if (ic != null) {
                bm = BitmapFactory.decodeByteArray(ic, 0, ic.length);

                if (bm != null) {
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32, false);
                    butPOI.setImageBitmap(resizedBitmap);
                }
            }
        }
        return view;
    }

    /**
     * Sets status 0 on rows whose position is in mIsChecked and 7 on the rest; an exception from
     * one row is printed and the loop goes on to the next.
     */
    public void ContentValuesChange() throws Exception {
        for (int i = 0; i < getCount(); i++) {
            try {
                ContentValues cv = arCV.get(i);
                try {
                    if (mIsChecked.contains(i)) {
                        cv.put("status", 0);
                    } else {
                        cv.put("status", 7);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
