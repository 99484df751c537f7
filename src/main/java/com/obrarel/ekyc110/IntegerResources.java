/*
 * Resource id of the upper limit for the ID quality counter.
 */
package com.obrarel.ekyc110;

public abstract class IntegerResources {
    public static int id_quality_counter_max = R.integer.ekyc_id_quality_counter_max;
}
