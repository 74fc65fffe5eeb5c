/*
 * Tracks the running minimum and maximum of ints, both starting at the constructor's value.
 */
package helper;

public class MinMax {
	  
	  private int min;
	  private int max;
	  
	  public MinMax(final int i) {
	    min = i;
	    max = i;
	  }
	  
	  public void add(final int i) {
	    min = i < min ? i : min;
	    max = i > max ? i : max;
	  }
	  
	  public int getMin() {
	    return min;
	  }
	  
	  public int getMax() {
	    return max;
	  }
	}
