/*
 * Feeds a ListView with the aquariums that History holds for the current account username,
 * querying History again on each getCount and getItem call instead of keeping its own list.
 * getView reuses or inflates a row, sets the name, font and text size, draws the aquarium picture
 * with rounded corners, and highlights the row whose index was last passed to setSelectedPosition.
 */
package de.ralteto.proscan.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralteto.proscan.History;
import de.ralteto.proscan.JBLAccountAPI;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;

import java.util.List;

class MyAquariumsListAdapter extends BaseAdapter
{
    Context context;

    /**
     * -1 means no row is highlighted, because getView only receives positions from 0 upward.
     */
    private int selectedPosition = -1;

    public MyAquariumsListAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Only stores the index; the highlight appears once the list redraws its rows through getView.
     */
    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    @Override
    public int getCount()
    {
        return History.getInstance().getAquariums(JBLAccountAPI.getInstance().getAccountUsername()).size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions give null instead of throwing, e.g. position 3 when three
        // aquariums exist.
        List<History.Aquarium> aquariums = History.getInstance().getAquariums(JBLAccountAPI.getInstance().getAccountUsername());
        if(position < aquariums.size() && position > -1)
        {
            return aquariums.get(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so an aquarium's id changes whenever its place in the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A row is inflated only when no recycled one is passed in; a recycled row still shows old
        // content, so every field below has to be set again.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_aquariums_item, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.aquariumPicture);
        TextView textView = convertView.findViewById(R.id.aquariumName);

        History.Aquarium aquarium = ((History.Aquarium)getItem(position));
        textView.setText(aquarium.getName());
        textView.setTypeface(Util.getFontBlk(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.button_font_size));

        if(aquarium.getPicture() != null)
        {
            imageView.setImageBitmap(getRoundedCornerBitmap(aquarium.getPicture(), 50));
        }
        else
        {
            // Clearing the image matters for recycled rows, which could otherwise keep another
            // aquarium's picture.
            imageView.setImageBitmap(null);
        }

        // Both branches set a background because a recycled row may carry the highlight of a
        // different position.
        if (position == selectedPosition)
            convertView.setBackgroundResource(R.drawable.lightgreenbutton);
        else
            convertView.setBackgroundResource(R.drawable.greenbutton);

        return convertView;
    }

    /**
     * Draws an opaque rounded rectangle, then paints the input over it with SRC_IN, so only pixels
     * inside the rounded shape keep the picture and the corners stay transparent; pixels is the
     * corner radius on both axes, e.g. 50 gives 50 px corners.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap input, int pixels)
    {
        Bitmap output;
        try
        {
            // createBitmap throws IllegalArgumentException for a zero width or height, which lands
            // in the fallback below.
            output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        }
        catch (Exception e)
        {
            // fall back to a small empty bitmap if the output bitmap can't be created
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(output);

        // Only the full alpha of this color matters, since SRC_IN keeps source pixels wherever the
        // destination is opaque.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so the area outside the rounded rectangle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);

        return output;
    }
}
