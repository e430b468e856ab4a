/*
 * Orders ringtone entries alphabetically by title, ignoring case, for use with sorting calls.
 */
package lorvavel.util;

import lorvavel.entities.RingotoneData;

import java.util.Comparator;

public class SortbyTitle implements Comparator<RingotoneData> {
    @Override
    public int compare(RingotoneData lhs, RingotoneData rhs){
        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
    }
}
