package com.lorvofen.wemeet.base.scrawl.model;

import java.util.Comparator;

public class ItemComparator implements Comparator{


   private String label;

   private int start;

   private int length;

   private int rank;

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareRank( (ItemComparator)arg0, (ItemComparator)arg1);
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

	public int compareRank(ItemComparator arg0, ItemComparator arg1) {
		// Returns the smaller of the two ranks, not a sign, so this is not an ordering result.
		// Rank is never set here and stays 0.
		return arg0.getRank() > arg1.getRank() ? arg1.getRank() : arg0.getRank();
	}

}
