/*
 * Mutable holder for a string; Reply.extract stores the response code in it.
 */
package ru.seltano.mm.primitives;

public class Token{
	String value;

	public String getValue(){
		return value;
	}

	public void setValue(final String value){
		this.value = value;
	}

	@Override
	public String toString(){
		return  value + '\'' + '}';
	}
}
