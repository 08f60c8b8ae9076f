/*
 * A single-method callback that receives a list of ContactDetail objects.
 */
package com.dordeno.textLater;

import java.util.ArrayList;

public interface OnTaskCompleted {
    void onTaskCompleted(ArrayList<ContactDetail> data);
}
