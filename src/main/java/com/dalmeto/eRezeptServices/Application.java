/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalmeto.eRezeptServices;

public class Application {

}
