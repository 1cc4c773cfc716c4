// Stand-in for Material Components' BottomSheetBehavior (com.google.android.material:material is an AAR on Google's
// repository, not served by any registry here): it only holds the sheet's state; the stand-in sheet is never dragged.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;

    private int state = 4;

    /**
     * Ignored in this stub, while Material's behavior would stop the user dragging the sheet.
     */
    public void setDraggable(boolean draggable) {
    }

    public void setState(int state) {
        this.state = state;
    }

    int getState() {
        return state;
    }
}
