/*
 * Pairs a tier name with a Switch view; both are set in the constructor and have getters but no
 * setters.
 */
package com.ixtavo.gatesolutions;

import android.widget.Switch;

public class TierFilterItem {

    private String tierName;
    private Switch fswitch;

    public TierFilterItem (String tierName, Switch fswitch){
        this.tierName = tierName;
        this.fswitch = fswitch;
    }

    public String getTierName() {
        return tierName;
    }

    public Switch getFswitch() {
        return fswitch;
    }
}
