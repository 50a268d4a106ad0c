/*
 * Returns two fixed strings from plain methods and holds no state.
 */
package com.dalmeto.eRezeptServices;

public class ERezeptServicesResource {

	public String index()
	{
		return "Greetings from Spring Boot!";
	}
	
	public String test()
	{		
		return "Test";
	}
	
} // Resource
