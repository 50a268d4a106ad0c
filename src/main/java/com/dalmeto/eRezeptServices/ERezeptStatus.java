/*
 * Declares an empty class with no fields or methods.
 */
package com.dalmeto.eRezeptServices;

public class ERezeptStatus {
	
}
