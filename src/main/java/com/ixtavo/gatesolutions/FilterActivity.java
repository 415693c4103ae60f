/*
 * Builds one switch for each tier in the shared tier list. On every toggle, it writes the names of
 * the switched-on tiers back to GateSolutions, so the ticket check screen sees the new filter at
 * once. A switch starts on only if filtering is on and its tier is already in the filtered list.
 * Each change rebuilds the whole list from all the switches rather than adding or removing one
 * name, so the list always matches the switches.
 */
package com.ixtavo.gatesolutions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;

/**
 * One switch per tier of the current event: only the tiers switched on may enter, and with none
 * switched on all may.
 */
public class FilterActivity extends AppCompatActivity {

    GateSolutions gateSolutions = GateSolutions.getInstance();
    /**
     * Pairs each tier name with its switch, in the order the tiers were listed. updateFilter reads
     * the switches back through it.
     */
    ArrayList<TierFilterItem> filterItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        LinearLayout filterList = findViewById(R.id.filter_list);
        for (Tier tier : gateSolutions.getTiersArray()) {
            Switch fswitch = new Switch(this);
            fswitch.setText(tier.getTierName());
            fswitch.setChecked(gateSolutions.getFiltering() && gateSolutions.getFilteredList().contains(tier.getTierName()));
            fswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateFilter();
                }
            });
            filterList.addView(fswitch);
            filterItems.add(new TierFilterItem(tier.getTierName(), fswitch));
        }
    }

    private void updateFilter() {
        ArrayList<String> filteredList = new ArrayList<>();
        for (TierFilterItem item : filterItems) {
            if (item.getFswitch().isChecked()) {
                filteredList.add(item.getTierName());
            }
        }
        gateSolutions.setFilteredList(filteredList);
        // Filtering follows the list. Unchecking the last switch sets it to false, so a later
        // onCreate starts every switch off even if an old name is still in the list.
        gateSolutions.setFiltering(!filteredList.isEmpty());
    }
}
