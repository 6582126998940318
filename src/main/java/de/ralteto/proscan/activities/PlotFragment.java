package de.ralteto.proscan.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import de.ralteto.proscan.R;

public class PlotFragment extends Fragment {

    public static final String ARG_NUMBER_OF_BAR_SEGMENTS = "NUMBER_OF_BAR_SEGMENTS";
    public static final String ARG_PLOT_VALUES = "PLOT_VALUES";
    public static final String ARG_PLOT_BACKGROUND_RESOURCE_ID = "PLOT_BACKGROUND_RESOURCE_ID";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history_plot, container, false);

        // get the plot data
        Bundle args = getArguments();
        // Expects the arguments set by PlotFragmentAdapter.getItem.
        int plotBackgroundResourceId = args.getInt(ARG_PLOT_BACKGROUND_RESOURCE_ID);

        // get resource Bitmap
        Bitmap plotBackgroundBitmap = BitmapFactory.decodeResource(getResources(), plotBackgroundResourceId);

        // create a new Bitmap canvas with a matching size
        Bitmap plotBitmap = Bitmap.createBitmap(plotBackgroundBitmap.getWidth(), plotBackgroundBitmap.getHeight(), Bitmap.Config.RGB_565);
        // RGB_565 has no alpha, so the theme-coloured fill below decides what shows through
        // transparent parts of the scale image.
        Canvas canvas = new Canvas(plotBitmap);

        // prepare paint
        Paint p = new Paint();
        p.setStrokeWidth(4f);
        p.setStyle(Paint.Style.FILL_AND_STROKE);

        // paint the background in a color match to the app theme
        p.setColor(this.getResources().getColor(R.color.background));
        canvas.drawRect(canvas.getClipBounds(), p);

        // paint the resource Bitmap to the created canvas
        canvas.drawBitmap(plotBackgroundBitmap, 0, 0, null);

        // draw the plot
        p.setColor(Color.WHITE);
        int numberOfBarSegments = args.getInt(ARG_NUMBER_OF_BAR_SEGMENTS);
        double[] plotValues = args.getDoubleArray(ARG_PLOT_VALUES);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // These fractions of the width and height place the plot over the scale artwork. For
        // example, w=800 gives marginLeft 60 and graphWidth 710.
        float marginLeft = w * 0.075f;
        float graphWidth = w * 0.8875f;
        float heightToZero = h * 0.87782806f;
        float lastX = -1;
        float lastY = -1;
        for(int i=0; i<plotValues.length; i++)
        {
            // Points are spaced graphWidth/4 apart, so point i=4 lands at marginLeft+graphWidth.
            // With w=800 the x values are 60, 237.5, 415, ...
            float x = marginLeft + i*(graphWidth/4f);
            // values go from 0.5 to numberOfBarSegments+0.5
            // y on the other hand goes from heightToZero (value 0.5) to 0 (value numberOfBarSegments+0.5)
            float y = (float)(heightToZero - heightToZero/numberOfBarSegments*(plotValues[i] - 0.5));
            // The radius is 2% of the height, but never below 10px. h=400 gives 10 and h=1000
            // gives 20.
            canvas.drawCircle(x, y, Math.max(10, h*0.02f), p);

            // The first point has no predecessor, so lines start from the second point.
            if(i != 0)
            {
                canvas.drawLine(lastX, lastY, x, y, p);
            }
            lastX = x;
            lastY = y;
        }

        ImageView imageView = view.findViewById(R.id.plotBackgroundImageView);
        imageView.setImageDrawable(new BitmapDrawable(getResources(), plotBitmap));

        return view;
    }

}
