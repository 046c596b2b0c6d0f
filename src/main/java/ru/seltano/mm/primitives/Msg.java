/*
 * Mutable holder for a message text; Reply.extract copies the reply's fourth segment into it.
 */
package ru.seltano.mm.primitives;

public class Msg{
	String message;

	public String getMessage(){
		return message;
	}

	public void setMessage(final String message){
		this.message = message;
	}

	@Override
	public String toString(){
		return "Msg{"
					 +"msg='"+ message + '\''+'}';
	}
}
