// Stand-in for the ChipCloud library (com.adroitandroid.chipcloud): told when a chip is tapped.
package com.adroitandroid.chipcloud;

public interface ChipListener {
    void chipSelected(int index);

    void chipDeselected(int index);
}
