/*
 * A data holder with label, start, length and rank fields that also implements a raw Comparator.
 * compare casts both arguments to ItemComparator and returns the smaller of their two ranks, e.g.
 * ranks 4 and 2 give 2.
 */
package com.lorvofen.wemeet.base.scrawl.model;

import java.util.Comparator;

public class ItemComparator implements Comparator{


   private String label;

   private int start;

   private int length;

   private int rank;

    @Override
    public int compare(Object first, Object second) {
        // Arguments that are not ItemComparator instances make the cast throw ClassCastException.
        return compareRank( (ItemComparator)first, (ItemComparator)second);
	}

	public ItemComparator(){

	}

	public ItemComparator(String label, int start, int length) {
		super();
		this.label = label;
		this.start = start;
		this.length = length;
	}


	public int getRank() {
           return rank;
       }

       /**
       * @return the length
       */
       public int getLength() {
           return length;
       }

	public int compareRank(ItemComparator first, ItemComparator second) {
		return first.getRank() > second.getRank() ? second.getRank() : first.getRank();
	}

}
