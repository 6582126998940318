/*
 * Builds one history plot page per bar of an aquarium's result configuration. The constructor
 * loads, for each measurement, the bar configuration valid at that measurement's timestamp and the
 * result index for each bar, keeping both lists aligned with the measurements by index. getItem
 * collects one plot value per measurement for the page's bar, picks a scale drawable, and hands
 * these with the segment count to a PlotFragment through its argument bundle.
 */
package de.ralteto.proscan.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.ralteto.proscan.BarConfig;
import de.ralteto.proscan.History;
import de.ralteto.proscan.ResultConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PlotFragmentAdapter extends FragmentPagerAdapter
{

    private History.Aquarium aquarium;
    private List<History.Measurement> measurements;

    private Context context;

    /**
     * Entry j of barConfigs and of resultIndexesOfAllMeasurements belongs to measurements.get(j);
     * the inner lists are indexed by bar, which is the page position.
     */
    private List<List<BarConfig>> barConfigs;
    private List<List<Integer>> resultIndexesOfAllMeasurements;

    public PlotFragmentAdapter(FragmentManager fm, Context context, History.Aquarium aquarium, List<History.Measurement> measurements)
    {
        super(fm);
        this.context = context;
        this.aquarium = aquarium;
        this.measurements = measurements;

        // calculate bar config and results for all measurements
        barConfigs = new ArrayList<List<BarConfig>>();
        // An IOException from loading a configuration is rethrown unchecked, so construction fails
        // instead of leaving the lists partly filled.
        try {
            resultIndexesOfAllMeasurements = new ArrayList<List<Integer>>();
            for(History.Measurement m:measurements) {
                Date timestamp = new Date(m.getTimestamp());
                // The configuration is loaded per timestamp, so measurements from different dates
                // can use different colour scales.
                String resultColorsJson = ResultConfig.loadResultColorsJson(context, aquarium.getType(), true, timestamp);
                List<BarConfig> currentBarConfig = ResultConfig.parseResultColorsJson(resultColorsJson);
                barConfigs.add(currentBarConfig);

                List<Integer> currentResultIndexes = ResultConfig.calculateResultIndexes(currentBarConfig, m.getMeasuredColorsAsColorObjects(),
                        true, timestamp);
                resultIndexesOfAllMeasurements.add(currentResultIndexes);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // position = 0 = page 1, position = 1 = page 2, ...

        Fragment fragment = new PlotFragment();
        // fill args
        double[] plotValues = new double[measurements.size()];
        for(int j=0; j<measurements.size(); j++)
        {
            // Each measurement's bar list needs at least getCount() entries, because the page
            // count is taken from the first measurement only.
            BarConfig bar = barConfigs.get(j).get(position);
            int resultIndex = resultIndexesOfAllMeasurements.get(j).get(position);
            // Without regular positions the value is the index plus one, e.g. result index 2 gives
            // 3.0, so values run from 1 to the segment count.
            if (bar.regular_positions != null)
            {
                // regularly: use the regular positions
                plotValues[j] = bar.regular_positions.get(resultIndex);
            }
            else
            {
                // otherwise: use the linear positions
                plotValues[j] = resultIndex + 1;
            }
        }
        int plotBackgroundResourceId;
        // Other types use a drawable named from type and bar name; getIdentifier returns 0 when no
        // drawable of that name exists.
        if(!aquarium.getType().equals("water")) {
            String barName = barConfigs.get(0).get(position).name;
            String plotBackgroundImageResourceName = String.format("scale_%s_%s", aquarium.getType(), barName); // e.g. scale_pond_ph
            plotBackgroundResourceId = context.getResources().getIdentifier(plotBackgroundImageResourceName, "drawable", context.getPackageName());
        }
        else {
            plotBackgroundResourceId = context.getResources().getIdentifier("scale_water", "drawable", context.getPackageName());
        }

        // set arguments
        Bundle arguments = new Bundle();
        // Segment count and background both come from the first measurement's configuration.
        arguments.putInt(PlotFragment.ARG_NUMBER_OF_BAR_SEGMENTS, barConfigs.get(0).get(position).num_segments);
        arguments.putDoubleArray(PlotFragment.ARG_PLOT_VALUES, plotValues);
        arguments.putInt(PlotFragment.ARG_PLOT_BACKGROUND_RESOURCE_ID, plotBackgroundResourceId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public int getCount() {
        // No measurements means no configurations and therefore zero pages.
        if(barConfigs.size() > 0) {
            return barConfigs.get(0).size();
        } else {
            return 0;
        }
    }
}
