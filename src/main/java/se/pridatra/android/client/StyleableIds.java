/*
 * Defines fifteen public static int arrays, attrSet0 through attrSet14, each listing fixed integer
 * values in ascending order, with no methods in this class reading them. The array references are
 * final, but Java still lets any code overwrite their elements.
 */
package se.pridatra.android.client;

public final class StyleableIds {
	
	/**
	 * Five values; its first three also appear, in the same order, within attrSet9.
	 */
	public static final int[] attrSet5 = new int[] { 16843106, 
		                                             16843107,
	                                                 16843108,
	                                                 16843166,
	                                                 2130771973
	};
	
	public static final int[] attrSet4 = new int[] { 2130771976 
	};

	/**
	 * Fourteen consecutive values, each one greater than the one before.
	 */
	public static final int[] attrSet13 = new int[] { 2130771984,
		                                              2130771985,
		                                              2130771986,
		                                              2130771987,
		                                              2130771988,
		                                              2130771989,
		                                              2130771990,
		                                              2130771991,
		                                              2130771992,
		                                              2130771993,
		                                              2130771994,
		                                              2130771995,
		                                              2130771996,
		                                              2130771997
	};

	public static final int[] attrSet7 = new int[] { 2130771970 };
	
	public static final int[] attrSet6 = new int[] { 2130771972 };

	/**
	 * The trailing comma adds no element, so this array has length one.
	 */
	public static final int[] attrSet12 = new int[] { 2130771974, };

	/**
	 * Two elements; the trailing comma adds none.
	 */
	public static final int[] attrSet1 = new int[] { 2130771982, 2130771983, };

	/**
	 * Its last value, 16843087, also appears in attrSet9.
	 */
	public static final int[] attrSet2 = new int[] { 16842804,
			                                         16843015,
			                                         16843087
	};

	public static final int[] attrSet3 = new int[] { 2130771977 };
	
	/**
	 * Both values also appear in attrSet9, so the two arrays overlap.
	 */
	public static final int[] attrSet14 = new int[]{
			16842901, 16842904
	};
	
	public static final int[] attrSet11 = new int[] {
			16843039, 16843040,
			2130771969
	};
	
	public static final int[] attrSet10 = new int[] { 2130771971 };
	
	/**
	 * Twelve values, second in size only to attrSet13, sharing entries with attrSet2, attrSet5 and
	 * attrSet14.
	 */
	public static final int[] attrSet9 = new int[] { 
			16842846,
			16842901,
			16842903,
			16842904,
			16843033,
			16843087,
			16843105, 16843106,
			16843107,
			16843108,
			16843565, 2130771968 };
	
	public static final int[] attrSet0 = new int[] { 2130771978,
		                                             2130771979,
		                                             2130771980, 
		                                             2130771981 }; 
	
	public static final int[] attrSet8 = new int[] { 2130771975 };
}
