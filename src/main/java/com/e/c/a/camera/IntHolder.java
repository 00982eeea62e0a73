/*
 * A mutable box around one int, read and updated through its public value field.
 */
package com.e.c.a.camera;

public class IntHolder{
	public int value;
	
	public IntHolder(int init){
		value = init;
	}
}
