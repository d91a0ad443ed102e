package com.zalriria.common.misc;

public class Antipode {


	/**
	 * Get the antipodal page view 
	 */
	public static int getAntipode(int Pn, int pos) {
		int mCurrentPage = pos;
		int mTargetPage = 0;   // The antipodal page
		int N = Pn % 2 == 0 ? 0 : 1;
				
		// Lower pages shift forward by half and the rest shift back: Pn=6 maps 1 to 4 and 4 to 1;
		// Pn=5 maps 0 to 3 and 3 to 1.
		if( mCurrentPage < (Pn - (Pn/2) - N)  ) {
			mTargetPage = (Pn - (Pn/2)) + mCurrentPage;
		}
		else {
			mTargetPage = mCurrentPage - (Pn - (Pn/2) - N);
		}
		return mTargetPage;
	}


} // END CLASS DEFINITION Antipode
