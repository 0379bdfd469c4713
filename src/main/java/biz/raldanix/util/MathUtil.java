/*
 * Static helpers that sum varargs of boxed integers, longs or doubles; a null or empty array gives
 * 0, and the private constructor blocks instantiation.
 */
package biz.raldanix.util;

import java.io.Serializable;

public class MathUtil implements Serializable {
    private static final long serialVersionUID = -1927136971695592769L;

	/**
	 * Constructor for MathUtil.
	 */
	private MathUtil() {
		super();
	}

	public static int add(Integer ... values){
		int sum = 0;
		if(values != null) {
		 for (Integer value :values){
			 // Each element is unboxed, and int addition wraps silently on overflow.
			 sum += value;
		 }
		}
		return sum;
	}

	public static long add(Long ... values){
		long sum = 0;
		if(values != null) {
			for (Long value :values){
				sum += value;
			}
		}
		return sum;
	}

	public static double add(Double ... values){
		double sum = 0;
		if(values != null) {
			for (Double value :values){
				sum += value;
			}
		}
		return sum;
	}

}
