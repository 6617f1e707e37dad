/*
 * Holds an empty main method that does nothing.
 */
package com.st.thriftpool;

public class ThriftPoolCheck {

	public static void main(String[] args) {
	}

}
