package com.motorola.smartcardock.phone;

interface Constants {
	
	
	/**
	 * Logging flags; all three are on.
	 */
	boolean LOG_VERBOSE = true; 
	boolean LOG_DEBUG = true; 
	boolean LOG_INFO = true; 
	

	// Favorite contacets list is updated once in every 1 hour
	static final int FAVORITECONTACTS_UPDATE_TIME_FRAME = 1; // in hours
	static final int HOUR_TO_MILLI_SEC_MULTIPLICATION_FACTOR = 3600000;
	/**
	 * Derived as 1 * 3600000 = 3600000 ms; int overflows past about 596 hours.
	 */
	static final int FAVORITECONTACTS_UPDATE_TIME_FRAME_IN_MILLI_SEC = (FAVORITECONTACTS_UPDATE_TIME_FRAME * HOUR_TO_MILLI_SEC_MULTIPLICATION_FACTOR); 

}
